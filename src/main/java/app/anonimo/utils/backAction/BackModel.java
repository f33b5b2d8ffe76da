package app.anonimo.utils.backAction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Modelo referente à classe de utilizada para armazenar os itens
 * da pilha do histórico de back stack,
 */
public class BackModel implements Serializable {
    /**
     * Fully qualified activity class name, compared by name without regard to case and used with
     * Class.forName.
     */
    private String backClass;
    /**
     * Parameters to restore when returning to this screen. May be null when the entry was pushed
     * without them.
     */
    private ArrayList<BackParameterModel> parameters;

    public String getBackClass() { return backClass; }
    public void setBackClass(String backClass) {this.backClass = backClass;}

    public ArrayList<BackParameterModel> getParameters() { return parameters; }
    public void setParameters(ArrayList<BackParameterModel> parameters) { this.parameters = parameters; }
}
