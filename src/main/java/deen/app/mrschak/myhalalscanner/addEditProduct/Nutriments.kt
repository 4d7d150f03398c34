package deen.app.mrschak.myhalalscanner.addEditProduct

/**
 * OFF short names of the nutrients whose extra row the form treats apart: pH takes no unit,
 * starch takes only weights.
 */
object Nutriments {
    const val PH = "ph"
    const val STARCH = "starch"
}
