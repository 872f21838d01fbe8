/*
 * Turns an infix boolean expression, optionally wrapped in braces, into reverse Polish order with
 * a shunting-yard pass in the constructor. evaluate then runs those tokens against a ViewModel.
 * Each operand is a field name looked up through getField, or the literal true or false. Operands
 * push a Boolean or null onto a stack that the operators consume, so an unresolved lone operand
 * gives a null result.
 */
package com.prilavik.one.link.rpn

import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.AppLog
import java.util.LinkedList
import java.util.Stack

class RpnExpression(infixString: String) {
    private val tokens = mutableListOf<String>()

    init {
        val replaced = infixString.removePrefix("{").removeSuffix("}")
        // Lookbehind and lookahead split around each parenthesis, "!", "&&" and "||" while keeping
        // them as separate parts. For example, "a&&!(b)" becomes a, &&, !, (, b, ).
        val parts = replaced.split("(?<=[()!]|[&|]{2})|(?=[()!]|[&|]{2})".toRegex())
        val stack = Stack<String>()

        for (part in parts.filter(String::isNotEmpty)) {
            val token = part.trim()

            if (token.isEmpty()) {
                continue
            }

            val operator = BooleanOperator.fromSymbol(token)

            if (operator != null) {
                var topOperator: BooleanOperator? = null
                while (stack.isNotEmpty() && BooleanOperator.fromSymbol(stack.peek()).also { topOperator = it } != null) {
                    // Only operators of strictly higher precedence are popped. Equal ones stay
                    // stacked, so "a || b || c" becomes a b c || ||.
                    if (operator.comparePrecedence(topOperator!!) < 0) {
                        tokens.add(stack.pop())
                    } else {
                        break
                    }
                }
                stack.push(token)
            } else if (token == "(") {
                stack.push(token)
            } else if (token == ")") {
                // Parentheses must balance. A ")" with no "(" empties the stack, and peek then
                // throws.
                while (stack.peek() != "(") {
                    tokens.add(stack.pop())
                }
                stack.pop()
            } else {
                tokens.add(token)
            }
        }

        while (stack.isNotEmpty()) {
            tokens.add(stack.pop())
        }
    }

    fun evaluate(viewModel: ViewModel): Boolean? {
        val stack = LinkedList<Boolean?>()

        for (token in tokens) {
            val operator = BooleanOperator.fromSymbol(token)
            var result: Boolean? = null

            if (operator != null) {
                result = when (operator) {
                    // NOT consumes one operand and the binary operators consume two. Both binary
                    // operators are commutative, so pop order does not matter.
                    BooleanOperator.NotOperator -> operator.apply(null, stack.pop())
                    else -> operator.apply(stack.pop(), stack.pop())
                }
            } else {
                val dataField = viewModel.getField(token)
                if (dataField == null) {
                    // A name that is neither a field nor a true/false literal (checked ignoring
                    // case) pushes null, which AND and OR treat as true.
                    if ("true".equals(token, true) || "false".equals(token, true)) {
                        result = token.toBoolean()
                    }
                } else if (dataField.value != null) {
                    // A String counts as true only when it equals "true" ignoring case, so "yes"
                    // is false.
                    when (dataField.value) {
                        is Boolean -> result = dataField.value as Boolean
                        is String -> result = (dataField.value as String).toBoolean()
                        else -> {
                            AppLog.info("RPN.Evaluate Visibility: dataField.mValue is not null but has a type not supported")
                            // Any other value type counts as true.
                            result = true
                        }
                    }
                }
            }

            stack.push(result)
        }

        // An expression with no tokens, such as "{}", leaves the stack empty, and pop then throws.
        return stack.pop()
    }
}
