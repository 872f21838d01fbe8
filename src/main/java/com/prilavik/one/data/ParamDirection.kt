/*
 * Parameter directions, decoded from integer codes.
 */
package com.prilavik.one.data

enum class ParamDirection {
    In, Out, Ref, Return;

    companion object {
        /**
         * Any code besides 1, 2 or 3, such as 0 or -1, gives In.
         */
        fun parse(i: Int): ParamDirection = when (i) {
            1 -> Out
            2 -> Ref
            3 -> Return
            else -> In
        }
    }
}
