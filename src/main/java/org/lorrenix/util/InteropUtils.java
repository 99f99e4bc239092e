/*
 * Converts stored game data and log entries into the API model objects used for exchange.
 * toInteropGame loads the game's players, moves and attempts through the DAOs of the given
 * AppDbHelper. It credits each guessed attempt to both players of its move, then orders and ranks
 * the players by those counts, and attaches the authenticated user, if any, as creator.
 * toInteropUserLogEntry copies a log entry and stamps it with the given user's uid.
 */
package org.lorrenix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.lorrenix.api.model.InteropAttempt;
import org.lorrenix.api.model.InteropGame;
import org.lorrenix.api.model.InteropMove;
import org.lorrenix.api.model.InteropPlayer;
import org.lorrenix.api.model.InteropUserLogEntry;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Attempt;
import org.lorrenix.model.Game;
import org.lorrenix.model.Move;
import org.lorrenix.model.Player;
import org.lorrenix.model.User;
import org.lorrenix.model.UserLogEntry;

public class InteropUtils {
    public static InteropGame toInteropGame(AppDbHelper appDbHelper, Game game) {
        InteropGame interopGame = new InteropGame();
        interopGame.setUid(game.getUid());
        interopGame.setMoveDurationSeconds(game.getMoveDurationSeconds());
        interopGame.setDontReturnWords(game.isDontReturnWords());
        interopGame.setRoundCount(game.getRoundCount());
        interopGame.setDictionaries(DictionaryUtils.getInteropDictionaries(game.getDictionaries()));
        interopGame.setCreationClientTimeString(game.getCreationTime());
        interopGame.setHidden(game.isDontPublishGame());

        // Keyed by Player id so that moves can find their players. The map and the players list
        // hold the same objects, so counts added through the map show up in the list that is
        // sorted later.
        Map<Long, InteropPlayer> playerMap = new TreeMap<>();
        List<InteropPlayer> players = new ArrayList<>();
        for (Player player : appDbHelper.getPlayerDao().findByGame(game)) {
            User user = appDbHelper.getUserDao().find(player.getUserId());
            InteropPlayer interopPlayer = new InteropPlayer();
            interopPlayer.setUserUid(user.getUid());
            interopPlayer.setUserShortName(user.getShortName());
            interopPlayer.setUserMandate(user.getMandate());
            playerMap.put(player.getId(), interopPlayer);
            players.add(interopPlayer);
        }

        List<Move> moves = appDbHelper.getMoveDao().findByGame(game);
        // Ascending id keeps the output order of moves independent of the order the DAO returns
        // them in.
        Collections.sort(moves, new Comparator<Move>() {
            @Override
            public int compare(Move m1, Move m2) {
                return Long.compare(m1.getId(), m2.getId());
            }
        });

        List<InteropMove> interopMoves = new ArrayList<>();
        for (Move move : moves) {
            InteropPlayer explainingPlayer = playerMap.get(move.getExplainingPlayerId());
            InteropPlayer guessingPlayer = playerMap.get(move.getGuessingPlayerId());

            InteropMove interopMove = new InteropMove();
            interopMove.setExplainingPlayer(explainingPlayer);
            interopMove.setGuessingPlayer(guessingPlayer);

            List<Attempt> attempts = appDbHelper.getAttemptDao().findByMove(move);
            List<InteropAttempt> interopAttempts = new ArrayList<>();
            for (Attempt attempt : attempts) {
                // getGuessed returns a Boolean that may be null. The null check avoids an unboxing
                // NullPointerException and treats null like false; a guessed attempt adds one to
                // the explaining player's explaining count and one to the guessing player's
                // guessed count.
                if (attempt.getGuessed() != null && attempt.getGuessed()) {
                    explainingPlayer.setExplainingCount(explainingPlayer.getExplainingCount() + 1);
                    guessingPlayer.setGuessedCount(guessingPlayer.getGuessedCount() + 1);
                }

                InteropAttempt interopAttempt = new InteropAttempt();
                interopAttempt.setWord(attempt.getWord());
                interopAttempt.setGuessed(attempt.getGuessed());
                interopAttempt.setSeconds(attempt.getSeconds());
                interopAttempts.add(interopAttempt);
            }

            // Moves without attempts are left out of the output, but their players stay in the
            // player list.
            if (!interopAttempts.isEmpty()) {
                interopMove.setAttempts(interopAttempts);
                interopMoves.add(interopMove);
            }
        }

        interopGame.setMoves(interopMoves);

        // Orders by higher total first, then more explaining, then more guessed, then uid + "#" +
        // short name ascending as a final tie-break. For example, two players with 4 points each
        // as 3+1 and 2+2 sort with the 3+1 player first.
        Collections.sort(players, new Comparator<InteropPlayer>() {
            @Override
            public int compare(InteropPlayer p1, InteropPlayer p2) {
                int p1s = p1.getExplainingCount() + p1.getGuessedCount();
                int p2s = p2.getExplainingCount() + p2.getGuessedCount();
                if (p1s != p2s) {
                    return Integer.compare(p2s, p1s);
                }
                if (p1.getExplainingCount() != p2.getExplainingCount()) {
                    return Integer.compare(p2.getExplainingCount(), p1.getExplainingCount());
                }
                if (p1.getGuessedCount() != p2.getGuessedCount()) {
                    return Integer.compare(p2.getGuessedCount(), p1.getGuessedCount());
                }
                return (p1.getUserUid() + "#" + p1.getUserShortName()).
                        compareTo(p2.getUserUid() + "#" + p2.getUserShortName());
            }
        });
        // Players with equal total score share the same rank.
        int rank = 1;
        // Totals 7, 5, 5, 2 give ranks 1, 2, 2, 4, because the rank jumps to position + 1 only
        // when a total differs from the previous player's.
        for (int i = 0; i < players.size(); i++) {
            InteropPlayer p = players.get(i);
            if (i == 0) {
                p.setRank(rank);
            } else {
                InteropPlayer prev = players.get(i - 1);
                if (p.getExplainingCount() + p.getGuessedCount() !=
                        prev.getExplainingCount() + prev.getGuessedCount()) {
                    rank = i + 1;
                }
                p.setRank(rank);
            }
        }
        interopGame.setPlayers(players);

        // The creator is whichever user is authenticated when the conversion runs, not anything
        // stored with the game; with nobody authenticated the creator stays unset.
        User user = appDbHelper.getUserDao().findAuthenticated();
        if (user != null) {
            InteropPlayer creatorPlayer = new InteropPlayer();
            creatorPlayer.setUserUid(user.getUid());
            creatorPlayer.setUserShortName(user.getShortName());
            creatorPlayer.setUserMandate(user.getMandate());
            interopGame.setCreatorPlayer(creatorPlayer);
        }

        return interopGame;
    }

    /**
     * Copies uid, creation time, level and message, and takes the owner's uid from the passed user
     * rather than from the entry.
     */
    public static InteropUserLogEntry toInteropUserLogEntry(UserLogEntry userLogEntry, User user) {
        InteropUserLogEntry interopUserLogEntry = new InteropUserLogEntry();
        interopUserLogEntry.setUid(userLogEntry.getUid());
        interopUserLogEntry.setCreationClientTimeString(userLogEntry.getCreationTime());
        interopUserLogEntry.setLevel(userLogEntry.getLevel());
        interopUserLogEntry.setMessage(userLogEntry.getMessage());
        interopUserLogEntry.setUserUid(user.getUid());
        return interopUserLogEntry;
    }
}
