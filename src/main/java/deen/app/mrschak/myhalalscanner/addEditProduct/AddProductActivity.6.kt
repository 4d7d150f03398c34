package deen.app.mrschak.myhalalscanner.addEditProduct

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import com.hootsuite.nachos.NachoTextView
import com.loopj.android.http.RequestParams
import deen.app.mrschak.myhalalscanner.BaseActivity

/**
 * Form for entering or editing a product; every field is sent through getParams.
 */
class AddProductActivity : BaseActivity(), View.OnClickListener {

    private lateinit var name: EditText
    private lateinit var quantity: EditText
    private lateinit var brand: NachoTextView
    private lateinit var packaging: NachoTextView
    private lateinit var categories: NachoTextView
    private lateinit var label: NachoTextView
    private lateinit var ingredientsList: EditText
    private lateinit var traces: NachoTextView
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var manufacturingPlace: NachoTextView
    private lateinit var embCode: NachoTextView
    private lateinit var link: EditText
    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var stores: NachoTextView
    private lateinit var countriesWhereSold: NachoTextView

    private lateinit var checkboxNoNutritionData: CheckBox
    private lateinit var for100g100ml: RadioButton
    private lateinit var energy: CustomValidatingEditTextView
    private lateinit var spinnerEnergyUnit: Spinner
    private lateinit var fat: CustomValidatingEditTextView
    private lateinit var spinnerFatUnit: Spinner
    private lateinit var saturatedFat: CustomValidatingEditTextView
    private lateinit var spinnerSaturatedfatUnit: Spinner
    private lateinit var carbohydrates: CustomValidatingEditTextView
    private lateinit var spinnerCarbohydratesUnit: Spinner
    private lateinit var sugars: CustomValidatingEditTextView
    private lateinit var spinnerSugarsUnit: Spinner
    private lateinit var fiber: CustomValidatingEditTextView
    private lateinit var spinnerFiberUnit: Spinner
    private lateinit var proteins: CustomValidatingEditTextView
    private lateinit var spinnerProteinsUnit: Spinner
    private lateinit var salt: CustomValidatingEditTextView
    private lateinit var spinnerSaltUnit: Spinner
    private lateinit var sodium: CustomValidatingEditTextView
    private lateinit var spinnerSodiumUnit: Spinner
    private lateinit var alcohol: CustomValidatingEditTextView
    private lateinit var servingSize: CustomValidatingEditTextView
    private lateinit var spinnerServingUnit: Spinner

    /**
     * Holds the product as loaded, keyed by names such as "produit_nom" or "energy". getParams
     * compares each field against it so that only changed values are sent.
     */
    private lateinit var productHashMap: HashMap<String, String>
    private var languageCode: String? = null
    private lateinit var allEditViews: Set<CustomValidatingEditTextView>

    // Puts the form values that differ from the loaded product into the request parameters.
    private fun getParams(params: RequestParams) {
        params.put("code", productHashMap["produit_code"])
        params.put("user_id", "YOUR_USER_ID")
        params.put("password", "YOUR_PASSWORD")
        params.put("lang", languageCode)
        params.put("imgid", "1")

        // The name has no emptiness check, unlike the fields below. An empty box still differs
        // from a stored name, or from a missing one (null), so an empty product_name is sent.
        if (productHashMap["produit_nom"] != name.text.toString())
            params.put("product_name", name.text.toString())
        params.put("comment", "added with the allergy Android app")

        // An empty box is skipped entirely, so clearing a field never sends a removal. A key
        // missing from productHashMap reads as null, so any text counts as changed.
        if (quantity.text.isNotEmpty()) {
            if (productHashMap["produit_quantity"] != quantity.text.toString())
                params.put("quantity", quantity.text)
        }
        if (brand.text.isNotEmpty()) {
            if (productHashMap["produit_brand"] != brand.text.toString())
                // Tag fields send getValues(...) with a trailing comma appended. The change check
                // compares the raw view text, not this joined form.
                params.put("brands", getValues(brand) + ",")
        }
        if (packaging.text.isNotEmpty()) {
            if (productHashMap["produit_packaging"] != packaging.text.toString())
                params.put("packaging", getValues(packaging) + ",")
        }
        if (categories.text.isNotEmpty()) {
            if (productHashMap["produit_categories"] != categories.text.toString())
                params.put("categories", getValues(categories) + ",")
        }
        if (label.text.isNotEmpty()) {
            if (productHashMap["produit_labels"] != label.text.toString())
                params.put("labels", getValues(label) + ",")
        }
        if (ingredientsList.text.isNotEmpty()) {
            if (productHashMap["produit_ingredients"] != ingredientsList.text.toString())
                params.put("ingredients_text", ingredientsList.text)
        }
        if (traces.text.isNotEmpty()) {
            if (productHashMap["produit_traces"] != traces.text.toString())
                // Unlike the other tag fields, traces sends the raw view text rather than
                // getValues.
                params.put("traces", traces.text.toString())
        }
        if (originOfIngredients.text.isNotEmpty()) {
            if (productHashMap["produit_origine_ingredients"] != originOfIngredients.text.toString())
                params.put("origins", getValues(originOfIngredients) + ",")
        }
        if (manufacturingPlace.text.isNotEmpty()) {
            if (productHashMap["produit_manufacturing_place"] != manufacturingPlace.text.toString())
                params.put("manufacturing_places", getValues(manufacturingPlace) + ",")
        }
        if (embCode.text.isNotEmpty()) {
            if (productHashMap["produit_emb_code"] != embCode.text.toString())
                params.put("emb_codes", getValues(embCode) + ",")
        }
        if (link.text.isNotEmpty()) {
            if (productHashMap["produit_link"] != link.text.toString())
                params.put("url", link.text)
        }
        if (countryWherePurchased.text.isNotEmpty()) {
            if (productHashMap["produit_purchased_place"] != countryWherePurchased.text.toString())
                params.put("purchase_places", getValues(countryWherePurchased) + ",")
        }
        if (stores.text.isNotEmpty()) {
            if (productHashMap["produit_store"] != stores.text.toString())
                params.put("stores", getValues(stores) + ",")
        }
        if (countriesWhereSold.text.isNotEmpty()) {
            if (productHashMap["produit_country_sold"] != countriesWhereSold.text.toString())
                params.put("countries", getValues(countriesWhereSold) + ",")
        }
        if (servingSize.text!!.isNotEmpty()) {
            if (productHashMap["produit_serving_size"] != servingSize.text!!.toString()) {
                // The unit is appended directly to the number, e.g. "30" with the item "g" gives
                // "30g".
                params.put("serving_size", servingSize.text.toString() + spinnerServingUnit.selectedItem)
            }
        }

        // A checked box sends only the no-data flag and none of the nutriment fields. When it is
        // unchecked, nutrition_data_per is always sent, even if no value changed.
        if (checkboxNoNutritionData.isChecked) {
            params.put("no_nutrition_data", "true")
        } else {
            // If the 100g/100ml radio is checked this sends "100g"; otherwise it sends "serving".
            params.put("nutrition_data_per", if (for100g100ml.isChecked) "100g" else "serving")

            // Each value goes with its unit only when the value itself is sent, so a unit change
            // alone on an unchanged value is not sent. text!! throws if a view's text is null.
            if (energy.text!!.isNotEmpty()) {
                if (productHashMap["energy"] != energy.text!!.toString()) {
                    params.put("nutriment_energy", energy.text.toString())
                    params.put("nutriment_energy_unit", spinnerEnergyUnit.selectedItem)
                }
            }
            if (fat.text!!.isNotEmpty()) {
                if (productHashMap["fat"] != fat.text!!.toString()) {
                    params.put("nutriment_fat", fat.text)
                    params.put("nutriment_fat_unit", spinnerFatUnit.selectedItem)
                }
            }
            if (saturatedFat.text!!.isNotEmpty()) {
                if (productHashMap["saturated-fat"] != saturatedFat.text!!.toString()) {
                    params.put("nutriment_saturated-fat", saturatedFat.text)
                    params.put("nutriment_saturated-fat_unit", spinnerSaturatedfatUnit.selectedItem)
                }
            }
            if (carbohydrates.text!!.isNotEmpty()) {
                if (productHashMap["carbohydrates"] != carbohydrates.text!!.toString()) {
                    params.put("nutriment_carbohydrates", carbohydrates.text)
                    params.put("nutriment_carbohydrates_unit", spinnerCarbohydratesUnit.selectedItem)
                }
            }
            if (sugars.text!!.isNotEmpty()) {
                if (productHashMap["sugars"] != sugars.text!!.toString()) {
                    params.put("nutriment_sugars", sugars.text)
                    params.put("nutriment_sugars_unit", spinnerSugarsUnit.selectedItem)
                }
            }
            if (fiber.text!!.isNotEmpty()) {
                if (productHashMap["fiber"] != fiber.text!!.toString()) {
                    params.put("nutriment_fiber", fiber.text)
                    params.put("nutriment_fiber_unit", spinnerFiberUnit.selectedItem)
                }
            }
            if (proteins.text!!.isNotEmpty()) {
                if (productHashMap["proteins"] != proteins.text!!.toString()) {
                    params.put("nutriment_proteins", proteins.text)
                    params.put("nutriment_proteins_unit", spinnerProteinsUnit.selectedItem)
                }
            }
            if (salt.text!!.isNotEmpty()) {
                if (productHashMap["salt"] != salt.text!!.toString()) {
                    params.put("nutriment_salt", salt.text)
                    params.put("nutriment_salt_unit", spinnerSaltUnit.selectedItem)
                }
            }
            if (sodium.text!!.isNotEmpty()) {
                if (productHashMap["sodium"] != sodium.text!!.toString()) {
                    params.put("nutriment_sodium", sodium.text)
                    params.put("nutriment_sodium_unit", spinnerSodiumUnit.selectedItem)
                }
            }
            // Alcohol has no unit spinner, so only the value is sent.
            if (alcohol.text!!.isNotEmpty()) {
                if (productHashMap["alcohol"] != alcohol.text!!.toString()) {
                    params.put("nutriment_alcohol", alcohol.text)
                }
            }
            // Each extra view is sent as "nutriment_" + entryName, with its unit under
            // "nutriment_" + entryName + "_unit". attachedSpinner must be set on every such view
            // that has text, or the !! throws.
            for (editText in allEditViews) {
                if (editText.text!!.isNotEmpty()) {
                    if (productHashMap[editText.text.toString()] != editText.text!!.toString()) {
                        params.put("nutriment_" + editText.entryName, editText.text)
                        params.put("nutriment_" + editText.entryName + "_unit", editText.attachedSpinner!!.selectedItem)
                    }
                }
            }
        }
    }

}
