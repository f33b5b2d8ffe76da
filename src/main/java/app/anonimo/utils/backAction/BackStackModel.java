package app.anonimo.utils.backAction;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Modelo referente à classe utilaizada para armazenar a pilha
 * do histórico de back
 */
public class BackStackModel implements Serializable {
    /**
     * Ordered history whose last element is the current screen. It is null until it is set.
     */
    private ArrayList<BackModel> backModels;

    public ArrayList<BackModel> getBackModels() { return backModels; }
    public void setBackModels(ArrayList<BackModel> backModels) { this.backModels = backModels; }
}
