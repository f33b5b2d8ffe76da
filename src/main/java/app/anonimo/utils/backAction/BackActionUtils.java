package app.anonimo.utils.backAction;

import android.app.Activity;
import android.content.Intent;

import app.anonimo.SendMessage;

import java.util.ArrayList;

/**
 * Classe utilizada para manipular o histórico de "back"
 */
public class BackActionUtils {

    /**
     * <p>
     * Cria intent e seta histórico de back stack e o envia por parâmetro
     * para a tela referente à "nextClass".
     * O histórico não possuirá parâmetros configurados
     *
     * @param nextClass  : activity referente a próxima tela
     * @param activity   : activity atual
     * @param backStack  : listagem de intens para manipular o histórico de back
     */
    public void openActivityAndUpdateBackStack(Class<?> nextClass, Activity activity, BackStackModel backStack) {
        // The history is read from the last item down, so the entry for the screen now shown must
        // always be at the end of the list.
        Intent intent;
        try {
            ArrayList<BackModel> backModels = backStack.getBackModels();
            // An empty list throws IndexOutOfBoundsException from get(-1), which is not among the
            // caught types and propagates to the caller. Reopening the screen already on top does
            // not push a second entry.
            if(!backModels.get(backModels.size() - 1).getBackClass().equalsIgnoreCase(nextClass.getName()))
            {
                BackModel backModel = new BackModel();
                backModel.setBackClass(nextClass.getName());
                backModels.add(backModel);

                backStack.setBackModels(backModels);
            }

            // Any NullPointerException in this block, for example a null backStack or a null list,
            // ends up opening SendMessage without history.
            intent = new Intent(activity, Class.forName(nextClass.getName()));
            intent.putExtra("backStack", backStack);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            intent = new Intent(activity, SendMessage.class);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            intent = new Intent(activity, SendMessage.class);
        }

        // finishAffinity closes every screen of the task, so back navigation depends only on the
        // stack carried in the "backStack" extra.
        activity.finishAffinity();
        activity.startActivity(intent);
    }

    /**
     * <p>
     * <b>Algoritmo</b>:
     * </p>
     * <p>
     * 1. Insere na pilha de histórico a ação referente a "nextClass",
     * com os parâmetros informados em "params";<br>
     * 2. Cria intent e adiciona a pilha de histórico a ela;<br>
     * 3. Encerra as telas atuais e abre a próxima tela.<br>
     * </p>
     *
     * @param nextClass  : activity referente a próxima tela
     * @param activity   : activity atual
     * @param backStack  : listagem de intens para manipular o histórico de back
     *
     * @param params     : lista de parâmetros armazenados na ação da próxima tela
     */
    public void openActivityAndUpdateBackStack(Class<?> nextClass, Activity activity,
                                                      BackStackModel backStack, ArrayList<BackParameterModel> params) {

        Intent intent;
        try {
            // This overload always pushes a new entry, even when nextClass is already on top,
            // unlike the overload without parameters.
            ArrayList<BackModel> backModels = backStack.getBackModels();
            BackModel backModel = new BackModel();
            backModel.setBackClass(nextClass.getName());
            backModel.setParameters(params);
            backModels.add(backModel);

            backStack.setBackModels(backModels);

            intent = new Intent(activity, Class.forName(nextClass.getName()));
            intent.putExtra("backStack", backStack);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            intent = new Intent(activity, SendMessage.class);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            intent = new Intent(activity, SendMessage.class);
        }

        activity.finishAffinity();
        activity.startActivity(intent);
    }

    /**
     * <p>
     * <b>Algoritmo</b>:
     * </p>
     * <p>
     * 1. Monta o último item da pilha de histórico com os parâmetros
     * informados em "updateLastActionParams";<br>
     * 2. Executa o método "openActivityAndUpdateBackStack(...)" com "nextActionparams"
     * </p>
     *
     */
    public void openActivityAndUpdateBackStack(Class<?> nextClass, Activity activity, BackStackModel backStack,
                                                ArrayList<BackParameterModel> updateLastActionParams,
                                                ArrayList<BackParameterModel> nextActionparams) {

        // Runs outside any try block, so a null backStack or an empty list throws straight to the
        // caller and no screen is opened.
        ArrayList<BackModel> backModels = backStack.getBackModels();
        BackModel lastBackModel = backModels.get(backModels.size() - 1);
        lastBackModel.setParameters(updateLastActionParams);
        // The list is updated in place, so the parameters stay with the current screen and are
        // restored when the user comes back to it.
        backModels.set(backModels.size() - 1, lastBackModel);

        backStack.setBackModels(backModels);

        openActivityAndUpdateBackStack(nextClass, activity, backStack, nextActionparams);
    }

    /**
     *
     * Envia o usuário para o item anterior da pilha de histórico
     * de back stack.
     *
     * Obs: Este método tem por objetivo tratar ações de back-stack, sem passagem
     * de parâmetros. Para enviar parâmetros, utilizar a
     * função goBack(Activity activity, BackStackModel backStack, ArrayList<BackParameterModel> backParameters)
     *
     * @param activity        : activity atual
     * @param backStack       : listagem de intens para manipular o histórico de back
     *
     */
    public void goBack(Activity activity, BackStackModel backStack) { goBack(activity, backStack, null); }

    /**
     *
     * Envia o usuário para o item anterior da pilha de histórico
     * de back stack.
     *
     * @param activity        : activity atual
     * @param backStack       : listagem de intens para manipular o histórico de back
     * @param backParameters : parâmetros que deverão ser enviados à próxima activity
     *
     */
    public void goBack(Activity activity, BackStackModel backStack, ArrayList<BackParameterModel> backParameters) {
        // Pops the current screen and opens the new top entry. Example: with [A, B, C] shown on C,
        // the list becomes [A, B] and B is opened.
        Intent intent;
        try {
            ArrayList<BackModel> backModels = backStack.getBackModels();
            BackModel backModel = null;

            // With a single entry the removal empties the list, and get(-1) throws
            // IndexOutOfBoundsException, which this method does not catch. With zero entries
            // backModel stays null and the catch opens SendMessage.
            if (backModels.size() > 0) {
                backModels.remove(backModels.size() - 1);
                backModel   = backModels.get(backModels.size() - 1);
            }

            backStack.setBackModels(backModels);

            intent = new Intent(activity, Class.forName(backModel.getBackClass()));
            intent.putExtra("backStack", backStack);

            // Only getBoolValue is sent, so String, Integer, Model and list parameters arrive at
            // the previous screen as nothing, and each name carries a boolean.
            if (backParameters != null && backParameters.size() > 0)
                for (BackParameterModel param : backParameters)
                    intent.putExtra(param.getName(), param.getBoolValue());

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            intent = new Intent(activity, SendMessage.class);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
            intent = new Intent(activity, SendMessage.class);

        } catch (ArrayIndexOutOfBoundsException ae) {
            ae.printStackTrace();
            intent = new Intent(activity, SendMessage.class);
        }

        activity.finishAffinity();

        activity.startActivity(intent);
    }
}
