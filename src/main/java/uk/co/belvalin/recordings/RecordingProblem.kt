/*
 * Defines an internal exception that carries a readable message about a recording problem.
 */
package uk.co.belvalin.recordings

internal class RecordingProblem(message: String) : Exception(message)
