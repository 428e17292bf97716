final class NamedCode{
  	public String label;
  	public short code;
   
  	public NamedCode(Unit unit,String string,short ID) {
		label=string;
		code=ID;
  	}

  	public NamedCode(Unit unit,NamedCode Code,NamedCode Label,short ID) {
		label=Label.label;
		code=ID;
  	}
}
