package io.jalvato.example;

import android.app.Activity;

import io.jalvato.annotation.DeepLink;

/**
 * The example app's screen that links such as example://item/42 open, with the extra "id".
 */
@DeepLink("item/{{id}}")
public class ItemActivity extends Activity {
}
