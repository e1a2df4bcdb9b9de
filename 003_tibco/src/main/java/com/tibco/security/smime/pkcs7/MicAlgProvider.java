/*
 * Resolves a comma-separated list of MIC algorithm names, keeping the parent provider's result
 * unless it is null or empty, in which case only SHA-256, SHA-384 and SHA-512 are recognised.
 */
package com.tibco.security.smime.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.util.ArrayList;
import java.util.List;

public class MicAlgProvider extends SecurityProvider {

	@Override
	public AlgorithmID[] getMicAlgs(String algNames) {
		final AlgorithmID[] parentAlgorithams = super.getMicAlgs(algNames);
		// Fall back to the SHA-2 digests when the parent provider knows none of the names
		if (parentAlgorithams == null || parentAlgorithams.length == 0) {
			final List<AlgorithmID> algs = new ArrayList<AlgorithmID>();
			final String[] names = algNames.split("\\,");
			for (final String name : names) {
				// Trims, drops hyphens and lowercases each name, so " SHA-256" becomes "sha256";
				// unrecognised names add nothing.
				final String shaName = name.trim().replace("-", "").toLowerCase();
				if ("sha256".equals(shaName)) {
					algs.add(DigestAlgorithms.sha256);
				}
				if ("sha384".equals(shaName)) {
					algs.add(DigestAlgorithms.sha384);
				}
				if ("sha512".equals(shaName)) {
					algs.add(DigestAlgorithms.sha512);
				}
			}
			// Yields an empty array, not null, when no name matches.
			return (AlgorithmID[]) algs.toArray(new AlgorithmID[algs.size()]);
		}
		return parentAlgorithams;
	}

}
