/*
 * Holds one product search result as six string fields, each of which must be assigned before it
 * is read.
 */
package deen.app.mrschak.myhalalscanner.search

class SearchObj {

    //Attributs de l'objet Search
    lateinit var nomProduct : String
    lateinit var brand : String
    lateinit var imagePath : String
    lateinit var store : String
    lateinit var codeProduct : String
    lateinit var imagePathSmall : String

    /**
     * Leaves every field unset, so reading one before assigning it throws
     * UninitializedPropertyAccessException.
     */
    constructor(){}

    constructor(nom : String, brand : String, imagePath : String, store : String, code_product : String, image_path_small : String) : this() {
        this.nomProduct = nom
        this.imagePath = imagePath
        this.store = store
        this.codeProduct = code_product
        this.imagePathSmall = image_path_small
        this.brand = brand
    }
}
