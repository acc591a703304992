/*
 * Gson type token for parsing a JSON array into PartnerDTO objects.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.PartnerDTO

class PartnersType internal constructor() : TypeToken<List<PartnerDTO>>()
