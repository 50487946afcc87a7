/*
 * Turns an OkHttp response into a result object, possibly throwing IOException.
 */
package app.download;

import java.io.IOException;

import okhttp3.Response;

public interface ResponseConverter {
    /** 转换返回值 */
    Object convert(Response response) throws IOException;
}
