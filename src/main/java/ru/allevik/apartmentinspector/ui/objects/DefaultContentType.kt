package ru.allevik.apartmentinspector.ui.objects

/**
 * Тип содержимого строки по умолчанию для `LazyListScope.items()`: всегда `null`.
 */
internal object DefaultContentType : (Any?) -> Nothing?
{
    /**
     * Returns null for every input, null included.
     */
    override fun invoke(item: Any?): Nothing? = null
}
