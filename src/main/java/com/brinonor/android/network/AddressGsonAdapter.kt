/*
 * Gson deserializer that builds a GetPoiListReturnInfo by copying six fields from a JSON object as
 * strings. It is used when registered with a Gson instance for that type.
 */
package com.brinonor.android.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.brinonor.android.bean.GetPoiListReturnInfo
import java.lang.reflect.Type

class AddressGsonAdapter : JsonDeserializer<GetPoiListReturnInfo> {

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): GetPoiListReturnInfo {
    val jsonObject = json.asJsonObject

    val name = jsonObject.get("name")
    val address = jsonObject.get("address")
    val pname = jsonObject.get("pname")
    val cityname = jsonObject.get("cityname")
    val adname = jsonObject.get("adname")
    val location = jsonObject.get("location")

    val poi = GetPoiListReturnInfo()

    // A missing or non-string address falls back to an empty one
    try {
      poi.address = address.asString
    } catch (e: Exception) {
      poi.address = ""
    }

    // These fields have no fallback: if one is missing, null or not a primitive, the whole
    // deserialize call throws.
    poi.name = name.asString
    poi.pname = pname.asString
    poi.cityname = cityname.asString
    poi.adname = adname.asString
    poi.location = location.asString

    return poi
  }
}
