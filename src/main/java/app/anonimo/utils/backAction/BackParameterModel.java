/*
 * Holds one named parameter for a back stack entry: a name plus a single value kept as text, an
 * Integer, a boolean, a Model or a list of Model, depending on the constructor used. Instances go
 * into a BackModel's parameter list and travel with the BackStackModel put in an intent extra.
 * goBack in BackActionUtils reads only the name and boolean value of each parameter it is handed.
 */
package app.anonimo.utils.backAction;

import app.anonimo.models.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Modelo referente à classe utilizada para atribuir as
 * informações necessárias aos parâmetros armazenados
 * na pilha de back ação
 */
public class BackParameterModel implements Serializable {
    private String        name;
    private String        value;
    /**
     * Stays false unless the boolean constructor or setBoolValue set it, so getBoolValue on a
     * parameter built from text gives false.
     */
    private boolean       boolValue;
    private Model         model;
    private ArrayList<Model> list;
    private Integer       intValue;

    public BackParameterModel (String name, String value)      { this.name = name; this.value = value;          }
    public BackParameterModel (String name, Integer value)     { this.name = name; this.intValue = value;          }
    public BackParameterModel (String name, Model model)       { this.name = name; this.model = model;          }
    public BackParameterModel (String name, boolean boolValue) { this.name = name; this.boolValue = boolValue; }
    public BackParameterModel (String name, ArrayList<Model> list) { this.name = name; this.list = list; }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public Integer getIntValue() { return intValue; }
    public void    setIntValue(Integer intValue) { this.intValue = intValue; }

    public boolean getBoolValue() { return boolValue; }
    public void    setBoolValue(boolean boolValue) { this.boolValue = boolValue; }

    public ArrayList<Model> getList() {
        return list;
    }

    public void setList(ArrayList<Model> list) {
        this.list = list;
    }
}
