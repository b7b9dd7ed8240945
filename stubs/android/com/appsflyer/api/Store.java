// Stand-in for the AppsFlyer purchase connector (com.appsflyer.api): the members the SDK calls.
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
