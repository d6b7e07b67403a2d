package com.ixnetro.lot.helper;

import com.ixnetro.base.utils.JsonUtils;

/** Reads a socket frame's JSON text as a message class. */
public final class ServerMessageParser {

    private ServerMessageParser() {
    }

    public static <T> T parse(String json, Class<T> type) {
        return JsonUtils.fromJson(json, type);
    }
}
