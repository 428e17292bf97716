/**
 * Holds a label and a short code; the four-argument constructor takes its label from labelled.
 */
final class NamedCode{
  	public String label;
  	public short code;
   
  	public NamedCode(Unit unit,String label,short code) {
		this.label=label;
		this.code=code;
  	}

  	public NamedCode(Unit unit,NamedCode named,NamedCode labelled,short code) {
		label=labelled.label;
		this.code=code;
  	}
}
