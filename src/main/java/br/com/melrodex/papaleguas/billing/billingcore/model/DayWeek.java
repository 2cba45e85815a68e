/*
 * Serializable day-of-week record holding an id and a btDayWeek integer, with Lombok-generated
 * builder, constructors, accessors, equals, hashCode and toString.
 */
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
public class DayWeek implements Serializable {
	
	private int id;
	private int btDayWeek;

}
