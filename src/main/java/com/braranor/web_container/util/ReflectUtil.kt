/*
 * getMethod finds only public methods, inherited ones included, whose single parameter is exactly
 * String.
 */
package com.braranor.web_container.util

object ReflectUtil {
    /**
     * 调用 target 上名为 methodName、只有一个 String 参数的公开方法。
     * 方法不存在或执行抛错时返回 null；无返回值的方法执行后返回 ""
     */
    fun invoke(target: Any, methodName: String, arg: String): Any? {
        return try {
            val method = target.javaClass.getMethod(methodName, String::class.java)
            val result = method.invoke(target, arg)
            // A void method's invoke result is null, so "" stands in to tell success from failure.
            if (method.returnType == Void.TYPE) "" else result
        } catch (e: Exception) {
            null
        }
    }
}
