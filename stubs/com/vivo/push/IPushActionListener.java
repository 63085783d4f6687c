// Stand-in for the vivo push SDK's listener: told the state (0 = done) when a push switch changes.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
