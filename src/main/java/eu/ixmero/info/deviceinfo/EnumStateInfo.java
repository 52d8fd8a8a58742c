/*
 * State entry that maps a label to separate read and write ids, which are trimmed whenever they
 * are set through the three-string constructor or the setters. The setters fire a change event
 * only when the trimmed value differs from the stored one. Equality and hash code are built from
 * readId, writeId and label together, so two states match only when all three agree and both
 * objects are of exactly the same class.
 */
package eu.ixmero.info.deviceinfo;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * State info for states device (translate codes to labels)
 */
public class EnumStateInfo extends StateInfo {

	private static final long serialVersionUID = -6215371938859028892L;
	
	private String readId;
	private String writeId;


	public EnumStateInfo(String label) {
		super(label);
	}
	
	public EnumStateInfo(String id, String label) {
		// Uses one id for both directions; for example (" 3 ", "On") stores "3" as both readId and
		// writeId.
		this(id, id, label);
	}
	
	public EnumStateInfo(String readId, String writeId, String label, boolean fakeForSuperclassIssue) {
		super(readId, writeId, label, fakeForSuperclassIssue);
	}

	public EnumStateInfo(String readId, String writeId, String label) {
		super(label);
		this.readId = readId != null ? readId.trim() : readId;
		this.writeId = writeId != null ? writeId.trim() : writeId;
	}
	
	/**
	 * Copy constructor.
	 */
	protected EnumStateInfo(EnumStateInfo other) {
		super(other);
		this.readId = other.readId;
		this.writeId = other.writeId;
	}

	/* (non-Javadoc)
	 * @see eu.ixmero.info.deviceinfo.StateInfo#makeCopy()
	 */
	@Override
	public EnumStateInfo makeCopy() {
		return new EnumStateInfo(this);
	}

	public String getReadId() {
		return readId;
	}

	public void setReadId(String readId) {
		if (readId != null) {
			// Trimming before the comparison means that setting " 5" while "5" is stored counts as
			// no change and fires nothing.
			readId = readId.trim();
		}
		
		if (!ObjectUtils.equals(this.readId, readId)) {
			this.readId = readId;
			
			fireStateInfoChanged();
		}
	}

	public String getWriteId() {
		return writeId;
	}

	public void setWriteId(String writeId) {
		if (writeId != null) {
			writeId = writeId.trim();
		}

		if (!ObjectUtils.equals(this.writeId, writeId)) {
			this.writeId = writeId;
			
			fireStateInfoChanged();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass instead of using instanceof keeps equals symmetric: a subclass
        // instance is never equal to a plain EnumStateInfo.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        EnumStateInfo other = (EnumStateInfo) obj;
        
        EqualsBuilder b = new EqualsBuilder();

        b.append(this.readId, other.readId);
        b.append(this.writeId, other.writeId);
        b.append(this.getLabel(), other.getLabel());
        
        return b.isEquals();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder b = new HashCodeBuilder();
	
		b.append(this.readId);
		b.append(this.writeId);
		b.append(this.getLabel());

		return b.toHashCode();
	}

}
