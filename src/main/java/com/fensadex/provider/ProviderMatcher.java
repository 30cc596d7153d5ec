package com.fensadex.provider;

public interface ProviderMatcher {
    boolean matches(String resource);
    String getPrefix();
}
