package com.norvenia.stickers.models;

/**
 * The parts of an image request. A request code is the OR of one flag of each enum, so the
 * result, target and action can be read back from the code of the returned result; each enum owns
 * its own 4 bits of the code.
 */
public class Retake {

    public enum ResultType {
        CAMERA(0x1),
        GALLERY(0x2),
        STICKER(0x4);

        private final int flag;

        ResultType(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        /**
         * Null when the code holds none of these flags.
         */
        public static ResultType fromFlag(int code) {
            for (ResultType type : values()) {
                if ((code & type.flag) != 0) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum TargetType {
        STICKER(0x10);

        private final int flag;

        TargetType(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public int getInt() {
            return ordinal();
        }

        public static TargetType fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }

        public static TargetType fromFlag(int code) {
            for (TargetType type : values()) {
                if ((code & type.flag) != 0) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum ActionType {
        ADD_NEW(0x100);

        private final int flag;

        ActionType(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public int getInt() {
            return ordinal();
        }

        public static ActionType fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }

        public static ActionType fromFlag(int code) {
            for (ActionType type : values()) {
                if ((code & type.flag) != 0) {
                    return type;
                }
            }
            return null;
        }
    }
}
