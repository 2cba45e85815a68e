package br.com.melrodex.papaleguas.billing.billingcore.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Holiday implements Serializable {
	
	private int id;
	private Locality locality;

	// Walks up the locality's parent chain looking for this holiday's locality;
	// stops once the root (a locality that is its own parent, or has none) has been reached.
	public boolean isLocalHoliday(Locality locality) throws Exception {
		int i = 0;
		Locality l = locality.clone();
		do {
			// Needs a non-null locality on this holiday.
			if (getLocality().getId() == l.getId())
				return true;
			l = l.getParent();
			if (l == null)
				return false;
			// A self-parented root raises i on each visit, so the loop ends after its id has been
			// compared twice.
			if (l.getParent() != null && l.getId() == l.getParent().getId())
				++i;
		} while (i < 2);
		return false;
	}
}
