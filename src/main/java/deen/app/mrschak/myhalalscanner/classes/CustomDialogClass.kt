package deen.app.mrschak.myhalalscanner.classes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.AddProductActivity
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.search.SearchListOfProductsActivity
import deen.app.mrschak.myhalalscanner.search.SearchMenu

/**
 * Modal dialog with a title, an image, a message and two buttons that route the user on. whereToGo
 * picks the flow ("scan" or "serach") and codeProduct is either a product code or, in the "serach"
 * flow, a "country???name" string.
 */
class CustomDialogClass(

        // constructeur
        context: Context,

        // paramètres à récuperrer
        private val titreDialog: String,
        private val textDialog: String,
        private val imageDialog: Int,
        private val textButton1: String,
        private val textButton2: String,
        private val whereToGo: String,
        private val codeProduct: String) : Dialog(context), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Only the two buttons can close the dialog, because every click ends in dismiss().
        setCancelable(false)  // la boite de dialog ne peut pas etre annuler en cliquant sur le bouton retour et en dehors de la boite de dialog. l'utilisateur est obligé de cliquer sur un des deux boutons
        setContentView(R.layout.cutom_dialog_layout)

        // déclarations
        val titre_dialog = findViewById<TextView>(R.id.titre_dialog)  // le titre de la boite de dialog
        val txt_dialog = findViewById<TextView>(R.id.txt_dialog)  // le texte d'information
        val image_dialog = findViewById<ImageView>(R.id.image_dialog)  // l'image de la boite de dialog
        val btn_dialog_1 = findViewById<TextView>(R.id.btn_dialog_1)  // le premier bouton
        val btn_dialog_2 = findViewById<TextView>(R.id.btn_dialog_2)  // le deuxiement bouton

        // application des paramètres
        titre_dialog.text = titreDialog
        txt_dialog.text = textDialog
        // imageDialog is a drawable resource id. It is applied as the view background, not as the
        // image source.
        image_dialog.setBackgroundResource(imageDialog)
        btn_dialog_1.text = textButton1
        btn_dialog_2.text = textButton2

        // on applique un click listener aux deux boutons
        btn_dialog_1.setOnClickListener(this)
        btn_dialog_2.setOnClickListener(this)

        // application d'une fonction pour le bouton retour de l'appareil
        if (whereToGo == "edit") {
            this.setCancelable(false) // l'utilisateur ne peut pas utiliser le bouton retour
        }
    }

    // applications des fonctions en function du bouton cliqué
    override fun onClick(v: View) {
        when (v.id) {  //  on récupere l'id du bouton cliqué
            // Button 1 only navigates when whereToGo is "scan" or "serach". Any other value just
            // closes the dialog.
            R.id.btn_dialog_1 -> // retour au scan ou à la recherche
                if (whereToGo == "scan") { // si whereToGo -> scan
                    context.startActivity(Intent(context, MainActivity::class.java)) // on appel l'acvitité MainActivity -- scan
                } else if (whereToGo == "serach") { // si whereToGo -> serach
                    context.startActivity(Intent(context, SearchMenu::class.java)) // on appel l'acvitité SearchMenu -- recherche
                }
            R.id.btn_dialog_2 -> // si l'utilsateur a cliqué sur btn_dialog_2 qui peut être : ajouter / editer ou de nouveau scanner
                if (textButton2 == context.getString(R.string.add)) { // si textButton2 -> ajouter : textButton2 == context.getString(R.string.add)
                    val addProduct = Intent(context, AddProductActivity::class.java) // on appel l'acvitité AddProduct
                    val b = Bundle()
                    b.putString("produit_code", codeProduct) // on lui envoi l'id de produit
                    // "produit_code" and "edit_or_new" are the keys AddProductActivity reads.
                    // "new_product" and "edit_product" select its mode.
                    b.putString("edit_or_new", "new_product") // on informe AddProduct que c'est pour creer un nouveau produit
                    addProduct.putExtras(b)
                    context.startActivity(addProduct)
                } else if (textButton2 == context.getString(R.string.edit)) { // si textButton2 -> editer : textButton2 == context.getString(R.string.edit)
                    val editProduct = Intent(context, AddProductActivity::class.java) // on appel l'acvitité AddProduct
                    val b = Bundle()
                    b.putString("produit_code", codeProduct) // on lui envoi l'id de produit
                    b.putString("edit_or_new", "edit_product") // on informe AddProduct que c'est pour editer un produit
                    editProduct.putExtras(b)
                    context.startActivity(editProduct)
                } else if (textButton2 == context.getString(R.string.try_again)) { // si textButton2 -> réessayer de scanner : textButton2 == context.getString(R.string.try_again)
                    if (whereToGo == "scan") { // si whereToGo -> scan
                        // on relance le scan du produit
                        val scanProduct = Intent(context, TransitionClass::class.java)
                        val b = Bundle()
                        b.putString("produit_code", codeProduct)
                        scanProduct.putExtras(b)
                        context.startActivity(scanProduct)
                    } else if (whereToGo == "serach") { // si whereToGo -> serach
                        val search_product = Intent(context, SearchListOfProductsActivity::class.java)
                        val b = Bundle()  // on separe la chaine de caractere "pays???nom" en pays et nom du produit
                        // Worked example: "France???lait" gives pays "France" and name "lait".
                        // "France" and "France???" both give a single piece, because dropLastWhile
                        // removes trailing empty pieces, so name stays "".
                        val descriptionPieces = codeProduct.split("???").dropLastWhile { it.isEmpty() }.toTypedArray()
                        val pays = descriptionPieces[0]
                        var name = ""
                        if (descriptionPieces.size > 1) {
                            name = descriptionPieces[1]
                        } // si codeProduct ne contient que le nom du pays
                        b.putString("pays", pays)
                        b.putString("nom_produit", name)
                        Log.i("searchment", "pays = $pays name = $name")
                        search_product.putExtras(b)
                        context.startActivity(search_product)
                    }
                }
        }
        // This runs after every click, whether or not an activity was started.
        dismiss() // fermer la boite de dialog
    }
}
