/*
 * Defines the three operators used in link expressions, each with its text symbol and a
 * precedence. NOT binds tightest and OR loosest. RpnExpression uses them both to reorder tokens
 * and to evaluate them.
 */
package com.prilavik.one.link.rpn

sealed class BooleanOperator(val symbol: String, private val precedence: Int) {
    object OrOperator : BooleanOperator("||", 0)
    object AndOperator : BooleanOperator("&&", 1)
    object NotOperator : BooleanOperator("!", 2)

    /**
     * A null operand counts as true for OR and AND, so AndOperator.apply(null, false) is false.
     * NOT ignores b1 and returns true when b2 is null.
     */
    fun apply(b1: Boolean?, b2: Boolean?): Boolean =
        when (this) {
            is OrOperator -> (b1 ?: true) or (b2 ?: true)
            is AndOperator -> (b1 ?: true) and (b2 ?: true)
            is NotOperator -> b2 == null || !b2
        }

    fun comparePrecedence(other: BooleanOperator): Int = precedence.compareTo(other.precedence)

    override fun toString(): String = symbol

    companion object {
        fun fromSymbol(representation: String): BooleanOperator? =
            when (representation) {
                OrOperator.symbol -> OrOperator
                AndOperator.symbol -> AndOperator
                NotOperator.symbol -> NotOperator
                else -> null
            }
    }
}
