/*
 * Matches one registered route pattern against URLs, segment by segment. Segments written as
 * {{name}} capture the URL's segment into a Bundle, and a * segment stops checking further
 * segments. Router asks each Layer in turn through match, which returns the target activity class
 * or null.
 */
package io.jalvato.routing;

import android.os.Bundle;

class Layer {
    public String[] splitedPathes;
    public Class activityClass;

    public Layer(String path, Class handleActivityClass) {
        // A trailing slash is dropped so "a/b/" and "a/b" yield the same segments.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        splitedPathes = path.split("/");
        activityClass = handleActivityClass;
    }

    public Class match(String url, Bundle params) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // Captures are staged here so a failed match adds nothing to the caller's params.
        Bundle paramData = new Bundle();
        String[] splitedUrl = url.toLowerCase().split("/");
        if (splitedUrl.length != splitedPathes.length) {
            return null;
        }
        int index = 0;

        for(String path : splitedPathes) {
            String urlPart = splitedUrl[index++];
            // Values come lowercased, names as declared: pattern "item/{{id}}" with "ITEM/AB" stores id="ab".
            if (path.startsWith("{{") && path.endsWith("}}")) {
                // pathParam
                paramData.putString(path.substring(2, path.length() - 2), urlPart);
            } else if (path.equals("*")) {
                break;
            } else if (!path.toLowerCase().equals(urlPart)) {
                return null;
            }
        }

        // append paramData
        params.putAll(paramData);

        return activityClass;
    }
}
