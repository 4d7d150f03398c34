/*
 * Holds one product record for the database package as mutable String and Int fields. There are
 * two ways to fill it: the long constructor sets every field at once, or the no-argument
 * constructor creates it and callers assign fields one by one. The init block runs before either
 * constructor body, so every non-lateinit String starts as empty text.
 */
package deen.app.mrschak.myhalalscanner.database

class HistoriqueObj {
    lateinit var num: String
    lateinit var date: String
    lateinit var nom: String // name
    var genericName: String
    var marque: String
    var label: String
    lateinit var imagePath: String
    lateinit var imagePathSmall: String
    var ingredients: String
    var traces: String
    lateinit var imageIngredientsPath: String
    var wordListToColorRed: String
    var wordListToColorOrange: String
    var wordListToColorGrey: String
    var wordListToColorOrangeTraces: String
    /**
     * Int flag with default 0, overwritten only when the full constructor runs or a caller assigns
     * it.
     */
    var isIngredientsListCompleted = 0
    var explicationNotHalal: String
    var explicationMashbooh: String
    var explicationUnknown: String
    var explicationTraces: String
    var statut = 0
    var category: String
    var country: String

    /**
     * Gives the non-lateinit Strings their starting values; the full constructor's assignments run
     * after this and replace them.
     */
    init {
        genericName = ""
        marque = ""
        label = ""
        ingredients = ""
        traces = ""
        wordListToColorRed = ""
        wordListToColorOrange = ""
        wordListToColorGrey = ""
        wordListToColorOrangeTraces = ""
        explicationNotHalal = ""
        explicationMashbooh = ""
        explicationUnknown = ""
        explicationTraces = ""
        category = ""
        country = ""
    }

    /**
     * Arguments are positional and almost all Strings, so a swapped pair still compiles. Note that
     * imagePathSmall comes between imagePath and ingredients, and imageIngredients is stored into
     * imageIngredientsPath.
     */
    constructor(
        num: String,
        date: String,
        nom: String,
        genericName: String,
        marque: String,
        label: String,
        imagePath: String,
        imagePathSmall: String,
        ingredients: String,
        traces: String,
        imageIngredients: String,
        wordListToColorRed: String,
        wordListToColorOrange: String,
        wordListToColorGrey: String,
        wordListToColorOrangeTraces: String,
        isIngredientsListCompleted: Int,
        explicationNotHalal: String,
        explicationMashbooh: String,
        explicationUnknown: String,
        explicationTraces: String,
        statut: Int,
        category: String,
        country: String,
    ) {
        this.num = num
        this.date = date
        this.nom = nom
        this.genericName = genericName
        this.marque = marque
        this.label = label
        this.imagePath = imagePath
        this.ingredients = ingredients
        this.traces = traces
        this.imageIngredientsPath = imageIngredients
        this.imagePathSmall = imagePathSmall
        this.wordListToColorRed = wordListToColorRed
        this.wordListToColorOrange = wordListToColorOrange
        this.wordListToColorGrey = wordListToColorGrey
        this.wordListToColorOrangeTraces = wordListToColorOrangeTraces
        this.isIngredientsListCompleted = isIngredientsListCompleted
        this.explicationNotHalal = explicationNotHalal
        this.explicationMashbooh = explicationMashbooh
        this.explicationUnknown = explicationUnknown
        this.explicationTraces = explicationTraces
        this.statut = statut
        this.category = category
        this.country = country
    }

    /**
     * Leaves num, date, nom, imagePath, imagePathSmall and imageIngredientsPath unset, so reading
     * any of them before assignment throws UninitializedPropertyAccessException.
     */
    constructor()

}
