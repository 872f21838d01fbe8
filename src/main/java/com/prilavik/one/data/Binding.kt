package com.prilavik.one.data

/**
 * Describes the endpoint and parameters of an action.
 *
 * @property viewModel The [ViewModel] this action is associated to.
 * @property name The technical name of the binding.
 * @property parameters A list of [ParameterDescriptor] objects containing input and output parameters
 * for the binding.
 * @property serviceName The name of the service the binding belongs to.
 */
internal class Binding(
        metadata: ViewModel.ViewModelFactory.ActionDefinition,
        private val viewModel: ViewModel
) {
    private val name = metadata.name
    /**
     * One descriptor per metadata parameter, in the same order; list order is part of equality.
     */
    val parameters = List(metadata.parameters.size) { ParameterDescriptor(metadata.parameters[it]) }
    private val serviceName = metadata.serviceName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // Two bindings with the same name, parameters and service are equal even when attached to
        // different view models.
        other as Binding
        // The view model is left out of the comparison
        return name == other.name &&
                parameters == other.parameters &&
                serviceName == other.serviceName
    }

    /**
     * Hashes the same three fields equality compares, keeping equal bindings in one hash bucket.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + parameters.hashCode()
        result = 31 * result + (serviceName?.hashCode() ?: 0)
        return result
    }
}
