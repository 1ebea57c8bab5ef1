/*
 * Three independent lookups of a method number: toFlag takes 0 to 3, while toIndex and toCode take
 * 1 to 4.
 */
package com.qn.device.config;

public class ModeConverter {

    public static int toFlag(int method) {
        // Maps 0..3 to one bit each (0→1, 1→2, 2→4, 3→8); any other value is returned as passed.
        int flag = method;
        switch (method) {
            case 0x00:
                flag = 0x01;
                break;
            case 0x01:
                flag = 0x02;
                break;
            case 0x02:
                flag = 0x04;
                break;
            case 0x03:
                flag = 0x08;
                break;
            default:
                break;
        }
        return flag;
    }

    public static int toIndex(int method) {
        // 1..4 map to 0..3, and unknown input also yields 0, so it cannot be told apart from input
        // 1.
        int index = 0;
        switch (method) {
            case 0x01:
                index = 0;
                break;
            case 0x02:
                index = 1;
                break;
            case 0x03:
                index = 2;
                break;
            case 0x04:
                index = 3;
                break;
            default:
                break;
        }
        return index;
    }

    public static int toCode(int method) {
        // 1..4 map to 0x0a..0x0d, so 3 gives 0x0c; unknown input yields 0.
        int code = 0;
        switch (method) {
            case 0x01:
                code = 0x0a;
                break;
            case 0x02:
                code = 0x0b;
                break;
            case 0x03:
                code = 0x0c;
                break;
            case 0x04:
                code = 0x0d;
                break;
            default:
                break;
        }
        return code;
    }
}
