/*
 * Gson type token for parsing a JSON array into PartnersGroupDTO objects.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.PartnersGroupDTO

class PartnerGroupsType internal constructor() : TypeToken<List<PartnersGroupDTO>>()
