/*
 * Holds one trend sample: point, label, timestamp, sequence, value kind, a value and an alternate
 * value, with setters that return this so calls can be chained. Point, label and string values are
 * interned, so equal strings repeated across many samples share one instance. equals and hashCode
 * cover every field except altValue, while ordering looks only at timestamp, then point, then
 * sequence. Two samples that differ only in label, kind or value therefore compare as equal, and a
 * sorted set would keep only one of them.
 */
package eu.ixmero.trends;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.LocalDateTime;

public final class TrendItem2 implements Comparable {

	private String point;

	private String label;

	private Long timestamp;

	private Integer sequence;

	private Integer valueKind;

	private Object value;

	private Object altValue;

	public final String getPoint() {

		return point;
	}

	public final TrendItem2 setPoint(final String point) {

		this.point = point != null ? point.intern() : null;

		return this;
	}

	public final String getLabel() {

		return label;
	}

	public final TrendItem2 setLabel(final String label) {

		this.label = label != null ? label.intern() : null;

		return this;
	}

	public final Integer getSequence() {

		return sequence;
	}

	public final TrendItem2 setSequence(final Integer sequence) {

		this.sequence = sequence;

		return this;
	}

	public final Long getTimestamp() {

		return timestamp;
	}

	public final TrendItem2 setTimestamp(final Long timestamp) {

		this.timestamp = timestamp;

		return this;
	}

	public final Integer getValueKind() {

		return valueKind;
	}

	public final TrendItem2 setValueKind(final Integer valueKind) {

		this.valueKind = valueKind;

		return this;
	}

	public final Object getValue() {

		return value;
	}

	public final TrendItem2 setValue(final Object value) {

		// Only String values are interned; other objects are stored as given.
		this.value = value instanceof String ? ((String) value).intern() : value;

		return this;
	}

	public final Object getAltValue() {

		return altValue;
	}

	public final TrendItem2 setAltValue(final Object altValue) {

		this.altValue = altValue;

		return this;
	}

	@Override
	public final String toString() {

		return "[" + sequence + "] " + new LocalDateTime(timestamp) + " " + label + " : " + value;
	}

	@Override
	public final boolean equals(final Object o) {

		if (this == o) return true;
		// The exact-class test means an object of any other class is never equal, even one with
		// the same fields.
		if (o == null || getClass() != o.getClass()) return false;

		TrendItem2 trendItem1 = (TrendItem2) o;

		return new EqualsBuilder()
				.append(point, trendItem1.point)
				.append(label, trendItem1.label)
				.append(sequence, trendItem1.sequence)
				.append(timestamp, trendItem1.timestamp)
				.append(valueKind, trendItem1.valueKind)
				.append(value, trendItem1.value)
				.isEquals();
	}

	@Override
	public final int hashCode() {

		return new HashCodeBuilder()
				.append(point)
				.append(label)
				.append(sequence)
				.append(timestamp)
				.append(valueKind)
				.append(value)
				.toHashCode();
	}

	@Override
	public final int compareTo(final Object o) {

		TrendItem2 p1 = this;
		// An argument that is not a TrendItem2 throws ClassCastException here.
		TrendItem2 p2 = (TrendItem2) o;

		if (p2 == null) {
			return 1;
		}

		// CompareToBuilder orders a null field before a non-null one; for example, a sample with a
		// null timestamp sorts ahead of any sample that has one.
		return new CompareToBuilder()
				.append(p1.timestamp, p2.timestamp)
				.append(p1.point, p2.point)
				.append(p1.sequence, p2.sequence)
				.toComparison();
	}
}
