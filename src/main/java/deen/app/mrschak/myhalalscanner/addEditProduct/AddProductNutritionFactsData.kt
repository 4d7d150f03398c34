package deen.app.mrschak.myhalalscanner.addEditProduct

/**
 * The OFF request parameters ("nutriment_<short name>") of the nutrients that the "add a nutrient"
 * dialog offers. PARAMS_OTHER_NUTRIENTS[i] is the nutrient shown at position i of
 * R.array.nutrients_array: keep both lists in the same order.
 */
object AddProductNutritionFactsData {
    private const val PREFIX = "nutriment_"

    val PARAMS_OTHER_NUTRIENTS: List<String> = listOf(
        "alpha-linolenic-acid", "arachidic-acid", "arachidonic-acid", "behenic-acid",
        "bicarbonate", "biotin", "butyric-acid", "caffeine",
        "calcium", "capric-acid", "caproic-acid", "caprylic-acid",
        "casein", "cerotic-acid", "chloride", "cholesterol",
        "chromium", "copper", "dihomo-gamma-linolenic-acid", "docosahexaenoic-acid",
        "eicosapentaenoic-acid", "elaidic-acid", "erucic-acid", "fluoride",
        "fructose", "gamma-linolenic-acid", "glucose", "gondoic-acid",
        "iodine", "iron", "lactose", "lauric-acid",
        "lignoceric-acid", "linoleic-acid", "magnesium", "maltodextrins",
        "maltose", "manganese", "mead-acid", "melissic-acid",
        "molybdenum", "monounsaturated-fat", "montanic-acid", "myristic-acid",
        "nervonic-acid", "nucleotides", "oleic-acid", "omega-3-fat",
        "omega-6-fat", "omega-9-fat", "palmitic-acid", "pantothenic-acid",
        "ph", "phosphorus", "polyunsaturated-fat", "potassium",
        "selenium", "serum-proteins", "silica", "starch",
        "stearic-acid", "sucrose", "taurine", "trans-fat",
        "vitamin-a", "vitamin-b1", "vitamin-b12", "vitamin-b2",
        "vitamin-b6", "vitamin-b9", "vitamin-c", "vitamin-d",
        "vitamin-e", "vitamin-k", "zinc"
    ).map { PREFIX + it }

    /** "nutriment_vitamin-c" gives "vitamin-c", the name OFF keys the nutrient by. */
    fun getShortName(param: String): String = param.removePrefix(PREFIX)
}
