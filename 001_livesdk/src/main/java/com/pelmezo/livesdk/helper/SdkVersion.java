/*
 * Holds two public string constants: the SDK version label and a base URL.
 */
package com.pelmezo.livesdk.helper;

public class SdkVersion {

    public static final String versionString = "3.8.13.4";

    public static final String baseUrl = "https://sofiles.example/";
}
