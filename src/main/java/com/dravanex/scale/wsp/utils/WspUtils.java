/*
 * Static helpers for the scale protocol layer. Two lookups turn an accuracy code into a weight
 * step, and decodeWeight multiplies a raw reading by such a step. transBleUserToUserInfo copies a
 * BleUser into the UserInfo sent to the scale, and isLatOrLong checks a coordinate string with a
 * regex. The methods share no state.
 */
package com.dravanex.scale.wsp.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.regex.Pattern;

/**
 * 数据对应的工具类
 */
public class WspUtils {
    /**
     * 返回千克单位比例
     *
     * @param accuracy 精度单位
     * @return 精度
     */
    public static double transWeightKGRatio(int accuracy) {
        // Codes 1 to 7 map to steps from 0.5 down to 0.005, so accuracy 3 gives 0.1. Any other
        // code leaves 0, and decodeWeight with that ratio then returns 0 for every raw weight.
        double result = 0d;
        switch (accuracy) {
            case 1:
                result = 0.5d;
                break;
            case 2:
                result = 0.2d;
                break;
            case 3:
                result = 0.1d;
                break;
            case 4:
                result = 0.05d;
                break;
            case 5:
                result = 0.02d;
                break;
            case 6:
                result = 0.01d;
                break;
            case 7:
                result = 0.005d;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 返回磅单位比例
     *
     * @param accuracy 精度单位
     * @return 精度
     */
    public static double transWeightLBRatio(int accuracy) {
        // Same scheme for the pound step: code 1 gives 1.0 and code 7 gives 0.01, and unknown
        // codes give 0.
        double result = 0d;
        switch (accuracy) {
            case 1:
                result = 1d;
                break;
            case 2:
                result = 0.5d;
                break;
            case 3:
                result = 0.2d;
                break;
            case 4:
                result = 0.1d;
                break;
            case 5:
                result = 0.05d;
                break;
            case 6:
                result = 0.02d;
                break;
            case 7:
                result = 0.01d;
                break;
            default:
                break;
        }
        return result;

    }

    /**
     * 转换用户数据
     */
    public static UserInfo transBleUserToUserInfo(BleUser user) {
        UserInfo userInfo = new UserInfo();
        userInfo.setHeight(user.getHeight());
        userInfo.setUserIndex(user.getUserIndex());
        // Gender is passed through convertGender instead of being copied, because the two types
        // use opposite encodings.
        userInfo.setGender(convertGender(user.getGender()));
        userInfo.setAge(user.calcAge());
        userInfo.setKey(user.getUserKey());
        userInfo.setAlgorithm(user.getAlgorithm());
        userInfo.setDate(user.getBirthday());
        userInfo.setSportLevel(user.getSportLevel());
        return userInfo;
    }

    /**
     * 反转性别识别(男 1  女 0)
     */
    private static int convertGender(int gender) {
        // 0 becomes 1 and 1 becomes 0; any other input is logged and returns the initial 0.
        int wspGender = 0;
        if (gender == 0) {
            wspGender = 1;
        } else if (gender == 1) {
            wspGender = 0;
        } else {
            QNLogUtils.logAndWrite("BleUser 传入的性别错误，设置默认为男");
        }
        return wspGender;
    }

    /**
     * 体重解码：按比例换算，超过 250 时逐次缩小 10 倍
     */
    public static double decodeWeight(int weight, double ratio) {
        // Example: weight 3000 with ratio 0.1 gives 300, which exceeds 250, so one pass divides it
        // to 30. A result at or below 250 is returned unchanged, and a non-positive result never
        // enters the loop.
        double result = weight * ratio;
        while (result > 250) {
            result = result / 10;
        }
        return result;
    }

    /**
     * 验证经纬度是否正确
     * @param coordinate String 经度/纬度
     * @return boolean
     */
    public static boolean isLatOrLong(String coordinate) {
        // Accepts an optional sign, up to three leading digits, an optional dot and at least one
        // digit. "-120.5" and "45" match, while "", "1.2.3" and "12a" do not. The pattern is
        // compiled again on every call.
        Pattern pattern = Pattern.compile("^[-+]?\\d{0,3}\\.?\\d+$");
        return pattern.matcher(coordinate).matches();
    }
}
