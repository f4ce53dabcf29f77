/*
 * Residue contract: full name, case characters, ambiguity expansions and regex characters.
 */
package com.calvetro.javabiotoolkit;

public interface BioResidue {
    String getFullName();

    char getLowerCaseChar();

    char getUpperCaseChar();

    BioResidue[] expandToUnambiguous();

    BioResidue[] expandToAll();

    String getRegex();
}
