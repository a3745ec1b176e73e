/*
 * Three kinds of content state: informational, empty and error.
 */
package uk.co.belvalin.ui.home

enum class BelvaLinContentStateKind { INFO, EMPTY, ERROR }
