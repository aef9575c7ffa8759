/*
 * Sends incoming links to activities. Routes are kept in registration order, and findMatches asks
 * each Layer until one returns a class. onLink then starts that class, passing the captured path
 * parameters as string extras. One shared instance is exposed through getInstance.
 */
package io.jalvato.routing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.jalvato.Logger;

import java.util.ArrayList;
import java.util.List;

public class Router implements DeepLinkHandler {

    private static Router instance = new Router();

    public static Router getInstance() {
        return instance;
    }

    private List<Layer> layerStack = new ArrayList<>();

    Router() {
    }

    /**
     * Registration order is match priority: duplicate patterns are all kept, and the earliest one
     * wins.
     */
    public void register(String url, Class activityClass) {
        layerStack.add(new Layer(url, activityClass));
    }

    Class findMatches(String url, Bundle params) {

        for(Layer layer : layerStack) {
            Class activity = layer.match(url, params);
            if (activity != null)
                return  activity;
        }

        return null;
    }

    @Override
    public void onLink(String url, Bundle data, Context context) {

        // findMatches writes path parameters straight into data, so they are passed on as extras
        // below.
        Class activity = findMatches(url, data);
        if (activity == null) {
            Logger.d("No match route found with URL : %s", url);
            return;
        }

        Intent intent = new Intent(context, activity);
        for(String key : data.keySet()) {
            intent.putExtra(key, data.getString(key));
        }

        intent.putExtra("udl", true);

        // An activity started from a non-Activity context, such as an application or service,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
