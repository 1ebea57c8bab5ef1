/*
 * Parses config JSON into a FileData and its list of ModelsBean entries, reading each known key
 * with an opt call so that a missing key never throws. Only malformed JSON does, and that is
 * logged and turned into null.
 */
package com.qn.device.utils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.filedata.FileData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The decrypted config file: a JSON object keyed by FileData's field names, its "models" an array
 * of objects keyed by ModelsBean's field names. Keys left out keep FileData's defaults.
 */
public class FileDataDecoder {

    /**
     * Null for null or text that is no JSON object.
     */
    public static FileData decode(String json) {
        // Null returns null before any parsing, without logging.
        if (json == null) {
            return null;
        }
        try {
            // Text that is not a JSON object throws JSONException here, which the catch turns into
            // null.
            JSONObject obj = new JSONObject(json);
            FileData data = new FileData();
            // The null fallback makes a missing string key give null rather than "".
            data.setAppId(obj.optString("appId", null));
            // A missing or non-numeric value makes optInt pass 0 to the setter.
            data.setServerType(obj.optInt("serverType"));
            data.setPackageNameArray(obj.optString("packageNameArray", null));
            data.setConnectOther(obj.optInt("connectOther"));
            data.setDefaultModel(obj.optString("defaultModel", null));
            data.setDefaultMethod(obj.optInt("defaultMethod"));
            // Flags are read as long, so values above the int range survive.
            data.setDefaultIndexFlag(obj.optLong("defaultIndexFlag"));
            data.setDefaultAddedFlag(obj.optInt("defaultAddedFlag"));
            data.setUpdateTimeStamp(obj.optLong("updateTimeStamp"));
            // Null for a missing key or a non-array value; in that case setModels is never called.
            JSONArray array = obj.optJSONArray("models");
            if (array != null) {
                List<FileData.ModelsBean> models = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not an object throws here, and the whole decode returns
                    // null rather than skipping that entry.
                    JSONObject m = array.getJSONObject(i);
                    FileData.ModelsBean model = new FileData.ModelsBean();
                    model.setModel(m.optString("model", null));
                    model.setMethod(m.optInt("method"));
                    model.setInternalModel(m.optString("internalModel", null));
                    model.setBodyIndexFlag(m.optLong("bodyIndexFlag"));
                    model.setAddedIndexFlag(m.optInt("addedIndexFlag"));
                    // Entries are kept in array order.
                    models.add(model);
                }
                data.setModels(models);
            }
            return data;
        } catch (JSONException e) {
            // Only the message is logged, then null is returned as for null input.
            QNLogUtils.logAndWrite("FileDataDecoder", "配置文件数据解析错误:" + e.getMessage());
            return null;
        }
    }
}
