/*
 * Empty class without fields or behaviour; it only provides a type name.
 */
package com.braranor.web_container.bean

class JsCallJavaInputFormat
