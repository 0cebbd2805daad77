package ru.allevik.apartmentinspector.ui.objects

/**
 * Тип содержимого строки по умолчанию для `LazyListScope.items()`: всегда `null`.
 */
internal object DefaultItemKey : (Any?) -> Nothing?
{
    /**
     * Returns null for every input, null included.
     */
    override fun invoke(it: Any?): Nothing? = null
}
