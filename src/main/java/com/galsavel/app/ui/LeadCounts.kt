package com.galsavel.app.ui

import com.galsavel.app.data.Contact
import com.galsavel.app.data.LeadStage
import com.galsavel.app.data.LeadWork

/** The leads whose work state says to call them now: the drawer's to-do count. */
fun callNowContacts(leads: List<Contact>, workByLead: Map<String, LeadWork>): List<Contact> =
    leads.filter { lead -> workByLead[lead.id]?.actionState?.let(::isCallNowAction) == true }

/**
 * The rupee value of the open pipeline: the budgets of the leads whose stage is not terminal
 * (booked or lost). A lead with no budget, or one that can't be read, adds nothing.
 */
fun pipelineValue(leads: List<Contact>, stages: List<LeadStage>): Double {
    val closed = stages.filter { it.isTerminal }.map { it.code }.toSet()
    return leads.filter { it.stage !in closed }.sumOf { budgetRupees(it.budget) ?: 0.0 }
}

private val BUDGET = Regex("""([\d.,]+)\s*(cr|crore|crores|l|lac|lacs|lakh|lakhs|k)?\b""", RegexOption.IGNORE_CASE)

/** A budget as written on a lead ("80 L", "1.2 Cr", "45 lakh", "5000000") in rupees. */
fun budgetRupees(budget: String?): Double? {
    val m = BUDGET.find(budget ?: return null) ?: return null
    val n = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return null
    return n * when (m.groupValues[2].lowercase()) {
        "cr", "crore", "crores" -> 10_000_000.0
        "l", "lac", "lacs", "lakh", "lakhs" -> 100_000.0
        "k" -> 1_000.0
        else -> 1.0
    }
}
