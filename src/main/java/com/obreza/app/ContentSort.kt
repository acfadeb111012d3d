/*
 * Gives the sort choices: provider order, A to Z, or Z to A.
 */
package com.obreza.app

enum class ContentSort(val displayName: String) { DEFAULT("Provider order"), A_TO_Z("A to Z"), Z_TO_A("Z to A") }
