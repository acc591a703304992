/*
 * Gson type token for parsing a JSON array into LocationDTO objects.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.LocationDTO

class LocationsType internal constructor() : TypeToken<List<LocationDTO>>()
