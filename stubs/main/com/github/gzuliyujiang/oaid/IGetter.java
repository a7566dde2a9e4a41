// Stand-in for the callback of the Android_CN_OAID library (com.github.gzuliyujiang.oaid), which is not
// served by a package registry. OAID is a device identifier service that this host does not have.
package com.github.gzuliyujiang.oaid;

public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
