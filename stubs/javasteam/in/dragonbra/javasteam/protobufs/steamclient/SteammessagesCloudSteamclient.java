// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.protobufs.steamclient;

/** The Cloud service's messages this project sends, shaped like the generated protobuf classes. */
public final class SteammessagesCloudSteamclient {
    private SteammessagesCloudSteamclient() {}

    public static final class CCloud_ClientDeleteFile_Request {
        private final int appid;
        private final String filename;
        private final long uploadBatchId;

        private CCloud_ClientDeleteFile_Request(Builder b) {
            appid = b.appid;
            filename = b.filename;
            uploadBatchId = b.uploadBatchId;
        }

        public int getAppid() { return appid; }
        public String getFilename() { return filename; }
        public long getUploadBatchId() { return uploadBatchId; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private int appid;
            private String filename = "";
            private long uploadBatchId;

            public Builder setAppid(int value) { appid = value; return this; }
            public Builder setFilename(String value) { filename = value; return this; }
            /** The stand-in deletes the same way either way. */
            public Builder setIsExplicitDelete(boolean value) { return this; }
            public Builder setUploadBatchId(long value) { uploadBatchId = value; return this; }
            public CCloud_ClientDeleteFile_Request build() { return new CCloud_ClientDeleteFile_Request(this); }
        }
    }

    /** Empty: Steam answers a delete with its result only. */
    public static final class CCloud_ClientDeleteFile_Response {
        private CCloud_ClientDeleteFile_Response() {}

        public static final class Builder {
        }
    }
}
