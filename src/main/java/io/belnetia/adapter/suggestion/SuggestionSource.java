/*
 * Common contract for suggestion sources: a keyword goes in, and a Single of a Suggestion list
 * comes out.
 */
package io.belnetia.adapter.suggestion;

import io.reactivex.Single;

import java.util.List;

public interface SuggestionSource {
    Single<List<Suggestion>> suggest(String keyword);
}
