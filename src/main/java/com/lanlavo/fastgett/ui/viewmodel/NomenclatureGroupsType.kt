/*
 * Gson type token that lets a JSON array parse into NomenclatureGroupDTO objects.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.NomenclatureGroupDTO

class NomenclatureGroupsType internal constructor() : TypeToken<List<NomenclatureGroupDTO>>()
