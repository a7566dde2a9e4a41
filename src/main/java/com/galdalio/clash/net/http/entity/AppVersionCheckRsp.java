package com.galdalio.clash.net.http.entity;

/**
 * Answer to a version check (code 200), also the answer to an account deletion. A Java bean, so
 * that Kotlin reads the flags both as data.isForce and as d.isForce().
 */
public class AppVersionCheckRsp implements BaseRsp {
    private int code;
    private String message;
    private Data data;

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    @Override
    public String toString() {
        return "AppVersionCheckRsp(code=" + code + ", message=" + message + ", data=" + data + ")";
    }

    public static class Data {
        private boolean isForce;
        private boolean isUpgrade;
        private String versionPath;
        private String illustrate;

        public boolean isForce() { return isForce; }
        public boolean isUpgrade() { return isUpgrade; }
        public String getVersionPath() { return versionPath; }
        public String getIllustrate() { return illustrate; }

        @Override
        public String toString() {
            return "Data(isForce=" + isForce + ", isUpgrade=" + isUpgrade + ", versionPath=" + versionPath + ")";
        }
    }
}
