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

    val p = GetPoiListReturnInfo()

    // A missing or non-string address falls back to an empty one
    try {
      // asString throws when the field is absent (null) or not a primitive, which is caught here.
      p.address = address.asString
    } catch (e: Exception) {
      p.address = ""
    }

    // These fields have no fallback, so a missing one throws and fails the whole item's
    // deserialization.
    p.name = name.asString
    p.pname = pname.asString
    p.cityname = cityname.asString
    p.adname = adname.asString
    p.location = location.asString

    return p
  }
}
