/*
 * Immutable value pairing a problem category with a problem description, compared by both fields
 * and written out as a two-field JSON object. The constructor rejects null for either argument,
 * which hashCode relies on.
 */
package com.ralronia.aegis.core.telemetry;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ProblemReport {

  private final String category;
  private final String problem;

  public ProblemReport(String category, String problem) {
    Intrinsics.checkNotNullParameter(category, "category");
    Intrinsics.checkNotNullParameter(problem, "problem");
    this.category = category;
    this.problem = problem;
  }

  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (!(o instanceof ProblemReport)) {
        return false;
      }

      ProblemReport other = (ProblemReport) o;
      if (!Intrinsics.areEqual(this.category, other.category)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.problem, other.problem)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    return this.category.hashCode() * 31 + this.problem.hashCode();
  }

  @Override
  public String toString() {
    // JSONObject.quote escapes and quotes each value, so a category of a"b is written as "a\"b".
    return "{\"category\":" + JSONObject.quote(category) + ",\"problem\":" + JSONObject.quote(problem) + "}";
  }
}
