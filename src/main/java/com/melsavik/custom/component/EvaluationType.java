package com.melsavik.custom.component;

/**
 * What the magic box evaluates with: a mark type or a rubric.
 */
public enum EvaluationType {
    EVALUATION_MARKTYPE,
    EVALUATION_RUBRIC
}
