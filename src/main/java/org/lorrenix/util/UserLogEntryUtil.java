/*
 * Builds the Russian-language log messages for game events from the current State and its players.
 * Move messages share one pattern of a move number followed by the explaining → guessing player
 * names. Score messages reuse one per-player formatter that shows explained plus guessed counts
 * and their sum.
 */
package org.lorrenix.util;

import org.lorrenix.State;
import org.lorrenix.model.Game;
import org.lorrenix.model.Player;

public class UserLogEntryUtil {

    /**
     * Formats a player's name and score; 3 explained and 2 guessed gives "Name (3+2=5)".
     */
    private static String getPlayerMessage(Player player) {
        return player.getName() +
                " (" +
                player.getExplainedCount() +
                '+' +
                player.getGuessedCount() +
                '=' +
                (player.getExplainedCount() + player.getGuessedCount()) +
                ')';
    }

    /**
     * Adds each player after a space, with commas between them, giving " A (1+2=3), B (0+1=1)";
     * with no players nothing is added.
     */
    private static void appendPlayersMessage(State state, StringBuilder message) {
        boolean addDelim = false;
        for (Player player : state.getPlayers()) {
            if (addDelim) {
                message.append(",");
            }
            addDelim = true;
            message.append(" ").append(getPlayerMessage(player));
        }
    }

    /**
     * Lists the players, then the selected dictionaries, the move length and any optional
     * settings, each block introduced by "; ". getDictionaries() must have at least six entries
     * since indexes 0–5 are read, and the names follow the same index order as
     * DictionaryUtils.getNames.
     */
    public static String getStartGameMessage(State state) {
        StringBuilder message = new StringBuilder("Игроки ");
        boolean first = true;
        for (Player player : state.getPlayers()) {
            String name = player.getName();
            if (!first) {
                message.append(", ");
            }
            first = false;
            message.append(name);
        }
        message.append(" начали игру — словари:");
        boolean addDelim = false;
        String[] names = new String[] {
                "детский",
                "простой",
                "средний",
                "сложный",
                "избранное",
                "кандибобер"
        };
        for (int i = 0; i < 6; i++) {
            if (state.getDictionaries()[i]) {
                if (addDelim) {
                    message.append(",");
                }
                addDelim = true;
                message.append(" ").append(names[i]);
            }
        }
        message.append("; ход: ").
                append(state.getGame().getMoveDurationSeconds()).
                append(" сек.");
        // Words per player and round count appear only when positive, so a value of 0 leaves that
        // setting out.
        if (state.getWordsInHatPerPlayer() > 0) {
            message.append("; слов на игрока: ").
                    append(state.getWordsInHatPerPlayer());
        }
        if (state.getGame().getRoundCount() > 0) {
            message.append("; кругов: ").
                    append(state.getGame().getRoundCount());
        }
        if (state.getGame().isTeamMode()) {
            message.append("; команды");
        }
        // Only the two interrupt strategies are named; any other value adds nothing.
        if (state.getRuleViolationStrategy() == Game.RuleViolationStrategy.INTERRUPT_MOVE) {
            message.append("; нарушение: прерывать ход");
        } else if (state.getRuleViolationStrategy() == Game.RuleViolationStrategy.INTERRUPT_ATTEMPT) {
            message.append("; нарушение: выкидывать слово");
        }
        return message.toString();
    }

    /**
     * The move number is the state's current move count.
     */
    public static String getNewMoveMessage(State state, Player explainingPlayer, Player guessingPlayer) {
        return "Ход " +
                state.getMoveCount() +
                ": " +
                explainingPlayer.getName() +
                " → " +
                guessingPlayer.getName();
    }

    /**
     * wordCount comes from the caller; the scores shown are the two players' counts at the moment
     * of the call.
     */
    public static String getEndMoveMessage(State state, Player explainingPlayer, Player guessingPlayer, int wordCount) {
        return "Ход " +
                state.getMoveCount() +
                " закончен: " +
                explainingPlayer.getName() +
                " → " +
                guessingPlayer.getName() +
                ", объяснено слов: " +
                wordCount +
                ". Счёт игроков на конец хода: " +
                getPlayerMessage(explainingPlayer) +
                ", " +
                getPlayerMessage(guessingPlayer);
    }

    /**
     * The move number and both scores come from the caller, not from state.
     */
    public static String getChangedMoveMessage(State state, State.MoveView moveView, int moveNumber, int oldScore, int newScore) {
        return "Результаты хода " +
                moveNumber +
                " (" +
                moveView.getExplainingPlayer().getName() +
                " → " +
                moveView.getGuessingPlayer().getName() +
                ") были отредактированы: счёт изменился с " +
                oldScore +
                " на " +
                newScore;
    }

    public static String getAfterMoveEditMessage(State state) {
        StringBuilder message = new StringBuilder("После редактирования хода в игре следующий счёт:");
        appendPlayersMessage(state, message);
        return message.toString();
    }

    /**
     * Both players are the state's current explaining and guessing players.
     */
    public static String getReplayMoveMessage(State state) {
        return "Ход " +
                state.getMoveCount() +
                " будет переигран: " +
                state.getExplainingPlayer().getName() +
                " → " +
                state.getGuessingPlayer().getName();
    }

    public static String getSkippedMoveMessage(State state) {
        return "Ход " +
                state.getMoveCount() +
                " был пропущен: " +
                state.getExplainingPlayer().getName() +
                " → " +
                state.getGuessingPlayer().getName();
    }

    public static String getCountsMessage(State state) {
        StringBuilder message = new StringBuilder("Текущий счёт игры:");
        appendPlayersMessage(state, message);
        return message.toString();
    }

    /**
     * Returns a fixed text whatever the state.
     */
    public static String getEndGameMessage(State state) {
        return "Игра завершена";
    }

    public static String getStopGameMessage(State state) {
        return "Игра остановлена";
    }
}
