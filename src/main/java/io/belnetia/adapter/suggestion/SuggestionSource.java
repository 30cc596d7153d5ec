package io.belnetia.adapter.suggestion;

import io.c.s;

import java.util.List;

public interface SuggestionSource {
    s<List<Suggestion>> suggest(String keyword);
}
