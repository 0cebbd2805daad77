/*
 * Turns a JSON estimate document into an immutable tree of sections, positions, resources and
 * separately listed materials, plus header fields, grand totals and sheet parameters. Only parse
 * creates it: it reads the top-level fields, then goes down through sections, their positions, and
 * each position's resources and separate materials. The order of JSON arrays becomes list order,
 * which both positions and parameterRow rely on. parameterRow adds a parameter's list index to
 * paramFirstRow: with paramFirstRow 5 and the key at index 2, the row is 7. An unknown key makes
 * indexOfFirst return -1, which gives paramFirstRow - 1.
 */
package ru.allevik.apartmentinspector.report.smeta

import org.json.JSONArray
import org.json.JSONObject

/** Расчётный документ сметы, разбираемый из JSON. */
data class SmetaModel(
    val source: String,
    val priceLevel: String,
    val region: String,
    val vatRate: Double,
    val iDigits: Int,
    val nDigits: Int,
    val paramSheet: String,
    val paramFirstRow: Int,           // строка первого параметра на листе параметров
    val tagColumn: String,
    val parameters: List<SmetaParameter>,
    val header: Map<String, String>,
    val grand: Map<String, Int>,
    val sections: List<SmetaSection>,
) {
    /** Все позиции сметы плоским списком. */
    val positions: List<SmetaPosition>
        get() = sections.flatMap { it.positions }

    /** Строка параметра на листе параметров по ключу. */
    fun parameterRow(key: String): Int =
        paramFirstRow + parameters.indexOfFirst { it.key == key }

    /**
     * Holds the parser and the org.json helpers it uses; the helpers are private, so they stay
     * inside this parser.
     */
    companion object {
        /**
         * Required keys are read with get* calls, which throw JSONException when a key is missing
         * or has the wrong type, so one bad field fails the whole parse. Keys j, k and l map to
         * basePrice, index and price and may be absent or null, except that a separate material
         * must have l. Defaults: material is false, a resource's h is 1.0, a separate material's
         * paramFactor is 1.0, and a blank or missing paramKey becomes null. ResourceKind.valueOf
         * throws IllegalArgumentException for a kind name it does not know.
         */
        fun parse(json: String): SmetaModel {
            // Malformed JSON text makes this constructor throw JSONException before any field is
            // read.
            val o = JSONObject(json)
            return SmetaModel(
                source = o.getString("source"),
                priceLevel = o.getString("priceLevel"),
                region = o.getString("region"),
                vatRate = o.getDouble("vatRate"),
                iDigits = o.getInt("iDigits"),
                nDigits = o.getInt("nDigits"),
                paramSheet = o.getString("paramSheet"),
                paramFirstRow = o.getInt("paramFirstRow"),
                tagColumn = o.getString("tagColumn"),
                parameters = o.getJSONArray("parameters").objects().map { p ->
                    SmetaParameter(p.getString("key"), p.getString("section"), p.getString("title"), p.getString("unit"))
                },
                header = o.getJSONObject("header").stringMap(),
                grand = o.getJSONObject("grand").intMap(),
                sections = o.getJSONArray("sections").objects().map { s ->
                    SmetaSection(
                        title = s.getString("title"),
                        row = s.getInt("row"),
                        footer = s.getJSONObject("footer").intMap(),
                        positions = s.getJSONArray("positions").objects().map { p ->
                            SmetaPosition(
                                number = p.getInt("number"),
                                row = p.getInt("row"),
                                code = p.getString("code"),
                                name = p.getString("name"),
                                unit = p.getString("unit"),
                                paramKey = p.getString("paramKey"),
                                paramFactor = p.getDouble("paramFactor"),
                                material = p.optBoolean("material", false),
                                basePrice = p.optDoubleOrNull("j"),
                                index = p.optDoubleOrNull("k"),
                                price = p.optDoubleOrNull("l"),
                                h = p.getDouble("h"),
                                nrPercent = p.getDouble("nrPercent"),
                                spPercent = p.getDouble("spPercent"),
                                rows = p.getJSONObject("rows").intMap(),
                                markers = p.getJSONObject("markers").intMap(),
                                resources = p.getJSONArray("resources").objects().map { r ->
                                    SmetaResource(
                                        row = r.getInt("row"),
                                        code = r.getString("code"),
                                        name = r.getString("name"),
                                        unit = r.getString("unit"),
                                        kind = ResourceKind.valueOf(r.getString("kind")),
                                        g = r.getDouble("g"),
                                        h = r.optDoubleOrNull("h") ?: 1.0,
                                        basePrice = r.optDoubleOrNull("j"),
                                        index = r.optDoubleOrNull("k"),
                                        price = r.optDoubleOrNull("l"),
                                    )
                                },
                                separate = p.getJSONArray("separate").objects().map { material ->
                                    SmetaSeparateMaterial(
                                        number = material.getString("number"),
                                        row = material.getInt("row"),
                                        code = material.getString("code"),
                                        name = material.getString("name"),
                                        unit = material.getString("unit"),
                                        g = material.optDoubleOrNull("g"),
                                        basePrice = material.optDoubleOrNull("j"),
                                        index = material.optDoubleOrNull("k"),
                                        price = material.getDouble("l"),
                                        paramKey = material.optString("paramKey").takeIf { it.isNotBlank() },
                                        paramFactor = material.optDoubleOrNull("paramFactor") ?: 1.0,
                                    )
                                },
                            )
                        },
                    )
                },
            )
        }

        /**
         * Builds the list in index order, and an empty array gives an empty list; getJSONObject
         * throws if an element is not a JSON object.
         */
        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
        /**
         * Each key becomes an entry whose value comes from getInt, so a value that is not numeric
         * throws instead of being skipped.
         */
        private fun JSONObject.intMap(): Map<String, Int> = keys().asSequence().associateWith { getInt(it) }
        /**
         * Each key becomes an entry whose value comes from getString, which is how the header map
         * is filled.
         */
        private fun JSONObject.stringMap(): Map<String, String> = keys().asSequence().associateWith { getString(it) }
        /**
         * Treats a missing key and an explicit JSON null the same way, as null, so callers can use
         * ?: for defaults. A value that is present but not numeric still throws from getDouble.
         */
        private fun JSONObject.optDoubleOrNull(key: String): Double? =
            if (has(key) && !isNull(key)) getDouble(key) else null
    }
}
