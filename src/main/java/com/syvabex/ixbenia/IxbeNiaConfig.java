/*
 * Holds fixed rules for the IxbeNia package, including three allowed origins that the plugin
 * reports as a read-only list.
 */
package com.syvabex.ixbenia;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

abstract class IxbeNiaConfig {

    static final List<String> allowedOrigins = Collections.unmodifiableList(
        Arrays.asList(
            "https://www.tripsite.example",
            "https://ie.tripsite.example",
            "https://staging.tripsite.example"
        )
    );

    private static final List<String> allowedMethods = Arrays.asList("GET", "POST");

    /**
     * Matches "/graphql" and a form with a two-letter lowercase segment, such as "/en/graphql".
     */
    private static final Pattern graphqlPattern = Pattern.compile("/(?:[a-z]{2}/)?graphql");

}
