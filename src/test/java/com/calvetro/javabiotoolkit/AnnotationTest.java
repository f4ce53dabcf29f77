/*
 * Checks Annotation on its own and as DNASequence uses it: how a start/end pair in either
 * direction normalizes and orders, how attributes and flags survive clone, and how
 * getAnnotationSubsequence cuts text out of a sequence.
 */
package com.calvetro.javabiotoolkit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class AnnotationTest {

	@Test
	void rangesNormalizeInEitherDirection() {
		// Forward 0 to 3 covers indices 0, 1 and 2, so the 1-based readable span is 1 to 3.
		Annotation forward = new Annotation("f", 0, 3);
		assertEquals(List.of(0, 3, 1, 3, 3), List.of(forward.normalizedStart(), forward.normalizedEnd(),
				forward.humanReadableStart(), forward.humanReadableEnd(), forward.getLength()));
		// Going from 5 down to 2 covers 5, 4 and 3: normalized to 3 to 6, and read 1-based as 6
		// down to 4.
		Annotation backward = new Annotation("b", 5, 2, true, false);
		assertEquals(List.of(3, 6, 6, 4, 3), List.of(backward.normalizedStart(), backward.normalizedEnd(),
				backward.humanReadableStart(), backward.humanReadableEnd(), backward.getLength()));
		assertEquals("-", backward.getLocation());
		assertEquals("+", forward.getLocation());
		assertTrue(forward.compareTo(backward) < 0);
		// compareTo goes by the normalized span alone, so a forward 3 to 6 ties with the backward
		// one.
		assertEquals(0, new Annotation("same span", 3, 6).compareTo(backward));
	}

	@Test
	void attributesAreStoredAsText() {
		Annotation a = new Annotation("a", 0, 1);
		// The double is kept as the text "0.5", and a missing key gives an empty string rather
		// than null.
		a.addAttribute("score", 0.5);
		a.addAttribute("name", "x");
		assertEquals("0.5", a.getAttribute("score"));
		assertEquals("", a.getAttribute("missing"));
		assertEquals(2, a.getAttributesKeys().size());

		Annotation flagged = new Annotation("c", 5, 2, true, true);
		flagged.setChecked(false);
		flagged.addAttribute("note", "kept");
		Annotation copy = flagged.clone();
		assertTrue(copy.getComplement() && copy.getProteinProduct());
		assertFalse(copy.isChecked());
		assertEquals("kept", copy.getAttribute("note"));
	}

	@Test
	void annotationSubsequenceShowsAnnotatedPartsUpperCase() {
		DNASequence ds = new DNASequence("ACGTACGTAC");
		// The gap between the two spans, "AC" at indices 4 and 5, is shown in lower case.
		assertEquals("GTacGT", ds.getAnnotationSubsequence(List.of(new Annotation("a", 2, 4), new Annotation("b", 6, 8))));
		// A backward span is cut in forward order, indices 2 to 5.
		assertEquals("GTAC", ds.getAnnotationSubsequence(List.of(new Annotation("r", 5, 1))));
		assertEquals("CGT", ds.getAnnotationSubsequence(new Annotation("one", 1, 4)));
	}
}
