package com.prilavik.one.data

/**
 * An action parameter of a [Binding], consisting of its name, direction and mapping.
 *
 * @param metadata An [ViewModel.ViewModelFactory.ActionParameter] that will be used as basis for this object.
 *
 * @property direction The [ParamDirection] of this descriptor.
 * @property name The technical name of the parameter.
 * @property mapping The mapping key of the parameter.
 */
class ParameterDescriptor(metadata: ViewModel.ViewModelFactory.ActionParameter) {
    val name = metadata.name
    /**
     * The raw direction text is converted once here, so comparisons use the parsed value.
     */
    val direction = ParamDirection.parse(metadata.direction)
    val mapping = metadata.mapping

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ParameterDescriptor
        return direction == other.direction &&
                name == other.name &&
                mapping == other.mapping
    }

    /**
     * Every field may be null; a null field contributes 0, matching the null-tolerant equality
     * above.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (direction?.hashCode() ?: 0)
        result = 31 * result + (mapping?.hashCode() ?: 0)
        return result
    }
}
