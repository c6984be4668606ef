/*
 * Holds shared constants for the analytics code: a log tag, the package name, one permission name,
 * and the SQLite schema pieces (table names, column names and column type fragments) for a payload
 * table and an errors payload table.
 */
package com.teltevik.analytics;

public class Constants {

    public class Permission {
        public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    }

    /**
     * Worked out when the class loads, from this class's own package, so it follows the class if
     * the package changes.
     */
    public static final String PACKAGE_NAME = Constants.class.getPackage().getName();

    public static final String TAG = "TeltevikAnalytics";
    
    public static class Database {

        /**
         * Integer schema version of the analytics database.
         */
        public static final int VERSION = 4;

        public static class PayloadTable {

            public static final String NAME = "payload_table";

            public static class Fields {
                public static class Id {
                    public static final String NAME = "id";
                    public static final String TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
                }

                public static class Payload {
                    public static final String NAME = "payload";
                    /**
                     * Unlike Id.TYPE, this fragment and the hash fragment begin with a space.
                     */
                    public static final String TYPE = " TEXT";
                }

                public static class PayloadHash {
                    public static final String NAME = "payload_hash";
                    /**
                     * UNIQUE makes the database refuse a second row with the same hash value.
                     */
                    public static final String TYPE = " INTEGER UNIQUE";
                }
            }

            /**
             * Column names in declaration order; the errors table's list below has no hash column.
             */
            public static final String[] FIELD_NAMES = {Fields.Id.NAME, Fields.Payload.NAME, Fields.PayloadHash.NAME};
        }

        public static class ErrorsPayloadTable {

            public static final String NAME = "errors_payload_table";

            public static class Fields {
                public static class Id {
                    public static final String NAME = "id";
                    public static final String TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
                }

                public static class Payload {
                    public static final String NAME = "payload";
                    public static final String TYPE = " TEXT";
                }
            }

            public static final String[] FIELD_NAMES = {Fields.Id.NAME, Fields.Payload.NAME};
        }
    }
}
