/*
 * Checks Router matching on one router with five routes: case in the path is ignored, segment
 * counts must agree, * stands for one segment, and the bundle gets values only from the route
 * returned.
 */
package io.jalvato.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    @Test
    public void matchingRules() {
        Router router = new Router();
        router.register("item/{{id}}/", Integer.class);
        router.register("item/{{other}}", Long.class);
        router.register("news/*", String.class);
        router.register("shop/{{id}}/cart", Double.class);
        router.register("User/{{userId}}", Byte.class);

        Bundle params = new Bundle();
        // Of the two item routes the Integer one is returned and other stays unset; the value
        // comes back lowercased, AB as ab.
        assertEquals(Integer.class, router.findMatches("ITEM/AB/", params));
        assertEquals("ab", params.getString("id"));
        assertNull(params.getString("other"));

        Bundle user = new Bundle();
        // The variable keeps its name as registered, userId, though User matched user.
        assertEquals(Byte.class, router.findMatches("user/7", user));
        assertEquals("7", user.getString("userId"));

        assertEquals(String.class, router.findMatches("news/today", new Bundle()));
        // * covers exactly one segment, and a path with fewer segments than the item routes
        // matches nothing.
        assertNull(router.findMatches("news/today/sport", new Bundle()));
        assertNull(router.findMatches("item", new Bundle()));

        Bundle untouched = new Bundle();
        // shop/1 fits the first two segments but cart fails; the bundle stays empty, so a failed
        // route leaves no partial values.
        assertNull(router.findMatches("shop/1/basket", untouched));
        assertTrue(untouched.isEmpty());
    }
}
